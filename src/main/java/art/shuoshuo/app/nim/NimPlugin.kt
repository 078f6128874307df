/*
 * Bridges the NIM messaging SDK to Flutter. Dart calls arrive on one method channel and are
 * answered with JSON text from buildResult, while SDK observers and audio callbacks push JSON
 * events through one event channel via dispatchEvent. Events raised before Dart listens wait in
 * pendingEvents until onListen flushes them in order; onListen also builds the audio player and
 * the call handler on the event sink. getConversations and getFriends rebuild localConversations
 * and localFriends, the recent-contact observer keeps them current and fills messageCache, and
 * getMessages drains that cache. Recording pairs AacAudioRecorder with one countdown timer that
 * reports progress and stops at the requested length.
 */
package art.shuoshuo.app.nim

import android.content.pm.PackageManager
import android.os.Build
import android.os.CountDownTimer
import android.util.Log
import com.google.gson.Gson
import com.meituan.android.walle.WalleChannelReader
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.FriendServiceObserve
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback
import com.netease.nimlib.sdk.media.record.RecordType
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import com.netease.nimlib.sdk.msg.model.CustomNotification
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.uinfo.UserService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterNativeView
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.File
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashSet

/**
 * Acts as both the method-call handler and the event stream handler, so the state below is shared
 * by Dart requests, SDK observer callbacks and the audio timer. Most answers are JSON text rather
 * than platform maps, so Dart has to decode them.
 */
class NimPlugin(private val registrar: PluginRegistry.Registrar) : EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            // One instance is registered on both channels, which is how method calls and events
            // share the caches and the sink.
            val plugin = NimPlugin(registrar)

            val ch = MethodChannel(registrar.messenger(), "app.shuoshuo.art.nim/method")
            ch.setMethodCallHandler(plugin)

            // Dart gets events only once it listens on this channel; until then dispatchEvent
            // buffers them.
            EventChannel(registrar.messenger(), "app.shuoshuo.art.nim/event").setStreamHandler(plugin)
        }
    }

    /**
     * Null until onListen runs; dispatchEvent checks it to decide between sending and buffering.
     */
    private var events: EventChannel.EventSink? = null
    /**
     * Becomes true only when the login sync completes and false on a kick; logout calls the SDK
     * logout and clears the badge only while it is true.
     */
    private var loggedIn = false
    /**
     * Keyed by session type text followed by contact id, as in P2Pabc. getConversations creates
     * it, so the recent-contact observer and updateBadge(false) need that call to have run first.
     */
    private lateinit var localConversations: MutableMap<String, RecentContact>
    /**
     * Accounts of friends that are not blocked, built by getFriends; the recent-contact observer,
     * blockUser and removeBlackAccountById read or change it, so getFriends must run first.
     */
    private lateinit var localFriends: MutableList<String>
    /**
     * Assigned on each startRecording; stopRecording and the timer tick use it, so they need a
     * recording to have been started.
     */
    private lateinit var audioRecorder: AacAudioRecorder
    /**
     * Created in onListen with the event sink; play and stop are skipped until then, but
     * setAudioPlayerOutputMode uses it without a check.
     */
    private lateinit var audioPlayer: NimAudioPlayer
    private lateinit var audioRecorderListener: IAudioRecordCallback
    /**
     * Built once in initRecorder and restarted by each startRecording, so one timer serves every
     * recording.
     */
    private lateinit var audioRecorderTimer: CountDownTimer
    /**
     * Created in onListen; every rtc method checks isInitialized and answers ok false before that.
     */
    private lateinit var rtcHandler: NimAvChatPlugin
    /**
     * Holds JSON event texts while no sink exists; as a linked set it keeps insertion order and
     * drops a text identical to one already waiting.
     */
    private val pendingEvents = LinkedHashSet<String>()
    private val logTag = "NimCore"
    /**
     * Id of the newest message seen by the recent-contact observer; only one id is kept, so the
     * check there matches only a repeat of the most recent change.
     */
    private var lastRecentMessageId = ""
    /**
     * Messages collected per conversation key for conversations first reported as added;
     * getMessages returns and removes an entry when the remote history comes back empty.
     */
    private val messageCache = mutableMapOf<String, MutableList<IMMessage>>()
    /**
     * Elapsed milliseconds at which the timer tick stops recording; audioRecordStart sets it to
     * one second past the requested length, so 60 seconds gives 61000.
     */
    private var recordDurationMillis = 62000;
    /**
     * Supplies the push channel and registration id returned with login and logout results.
     */
    private val deviceInfo: PushExpansion;

    /**
     * Registers every SDK observer once, when the plugin is built, so events can arrive before
     * Dart listens; dispatchEvent buffers those.
     */
    init {


        deviceInfo = PushExpansion.getInstance(registrar.context())
        //登录同步状态回调通知
        NIMClient.getService(AuthServiceObserver::class.java).observeLoginSyncDataStatus(Observer { status ->
            Log.i(logTag, "LoginSyncStatus: $status")
            // Only the completed state acts; other sync states are just logged.
            if (status == LoginSyncStatus.SYNC_COMPLETED) {
                // The market channel is read first from the APK channel info, then from the
                // UMENG_CHANNEL manifest meta-data, and becomes empty if both give nothing.
                var channel = WalleChannelReader.getChannel(registrar.context())
                if (channel == null) {
                    channel = ""
                }
                if (channel.isEmpty()) {
                    // Reads the application meta-data bundle; the string is null when the key is
                    // absent, which the next check turns into an empty string.
                    channel = registrar.context().packageManager.getApplicationInfo(registrar.context().packageName, PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL")
                    if (channel == null) {
                        channel = ""
                    }
                }
                Log.i(logTag, "channel $channel")
                // onInitialized goes out before loggedIn is set and before onSyncOK, so Dart
                // receives the market value first.
                dispatchEvent("IM", "onInitialized", hashMapOf("market" to channel))
                Log.i(logTag, "onSyncOK")
                loggedIn = true
                dispatchEvent("IM", "onSyncOK", HashMap())
            }
        }, true)

        //平台用户被踢/在别处登录的回调通知
        NIMClient.getService(AuthServiceObserver::class.java).observeOnlineStatus(Observer { code ->
            if (code === StatusCode.KICKOUT || code === StatusCode.KICK_BY_OTHER_CLIENT) {
                // A kick ends the session: loggedIn turns false, so a later logout skips the SDK
                // call, and the launcher badge is set to zero.
                Log.i(logTag, "onKickOff")
                loggedIn = false
                updateBadge(true)
                dispatchEvent("IM", "onKickOff", HashMap())
            }
        }, true)

        //新消息
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(Observer { list ->
            Log.i(logTag, "onNewMessage ${list?.size ?: "null"}")
            if (list != null) {
                // Each received message in the batch is converted with force false and all are
                // sent together in one event.
                val messages = list.map { convertMessage(it, false) }
                dispatchEvent("IM", "onNewMessage", hashMapOf("messages" to messages))
            } else {
                dispatchEvent("IM", "onNewMessage", hashMapOf("messages" to HashMap<String, Any?>()))
            }
        }, true)

        //消息状态改变通知
        NIMClient.getService(MsgServiceObserve::class.java).observeMsgStatus(Observer { message ->
            dispatchEvent("IM", "onMessageStatusChanged", hashMapOf(
                    "peer" to message.sessionId,
                    "type" to message.sessionType.toString(),
                    "id" to message.uuid,
                    "status" to message.status,
                    "attachStatus" to message.attachStatus
            ))
        }, true)

        //自定义系统通知
        NIMClient.getService(MsgServiceObserve::class.java).observeCustomNotification(Observer { notification ->
            Log.i(logTag, "onNotification")
            if (notification != null) {
                var onNotification = "onNotification"
                // A sender made only of digits, such as 10001, gets onCustomNotification; any
                // sender containing another character gets onNotification. In both cases the
                // sender account is sent as the type field.
                if (Regex("^([0-9])+\$").matches(notification.fromAccount)) {
                    onNotification = "onCustomNotification"
                }
                dispatchEvent("IM", onNotification, hashMapOf(
                        "notification" to hashMapOf(
                                "type" to notification.fromAccount,
                                "timestamp" to notification.time,
                                "content" to notification.content,
                                "id" to notification.sessionId
                        )
                ))
            }
        }, true)

        //撤回消息通知
        NIMClient.getService(MsgServiceObserve::class.java).observeRevokeMessage(Observer { notification ->
            Log.i(logTag, "onRevokeMessageNotification")
            // A revoke is reported as an ordinary onNotification with type revokeMessage, carrying
            // the session, the revoked message id, the revoking account and its custom info.
            dispatchEvent("IM", "onNotification", hashMapOf(
                    "notification" to hashMapOf(
                            "type" to "revokeMessage",
                            "content" to hashMapOf(
                                    "sessionId" to notification.message.sessionId,
                                    "messageId" to notification.message.uuid,
                                    "revokeAccount" to notification.revokeAccount,
                                    "ext" to notification.customInfo
                            )
                    )
            ))

        }, true)

        //消息回执通知
        NIMClient.getService(MsgServiceObserve::class.java).observeMessageReceipt(Observer { receipts ->
            Log.i(logTag, "onMessageReceipt ${receipts.size}")
            // Only the last receipt in the batch is forwarded; earlier ones are dropped, and an
            // empty batch sends nothing.
            val receipt = receipts.lastOrNull()
            if (receipt != null) {
                dispatchEvent("IM", "onMessageReceipt", hashMapOf(
                        "receipt" to hashMapOf(
                                "peer" to receipt.sessionId,
                                "timestamp" to receipt.time
                        )
                ))
            }
        }, true)

        //用户在线状态改变通知
        NIMClient.getService(EventSubscribeServiceObserver::class.java).observeEventChanged(Observer { events ->
            Log.i(logTag, "onUserOnlineStatusChanged")
            // One event per changed publisher, carrying its account and the event value.
            for (event in events) {
                dispatchEvent("IM", "onUserOnlineStatusChanged", hashMapOf(
                        "peer" to event.publisherAccount,
                        "status" to event.eventValue
                ))
            }
        }, true)

        //好友变化通知
        NIMClient.getService(FriendServiceObserve::class.java).observeFriendChangedNotify(Observer { notify ->
            val deletedFriends = notify.deletedFriends
            // Only deletions are forwarded; additions and updates in the same notice produce no
            // event.
            for (peer in deletedFriends) {
                dispatchEvent("IM", "onFriendChanged", hashMapOf(
                        "action" to "del",
                        "peer" to peer
                ))
            }
        }, true)

        // Runs last so the recorder listener and timer exist before any audioRecordStart call.
        initRecorder()
    }

    /**
     * Sums unread counts over the cached conversations unless clear is true, then limits the
     * launcher badge to 0 through 99: a sum of 150 shows 99, a negative sum shows 0, and 7 shows
     * 7.
     */
    private fun updateBadge(clear: Boolean) {
        var unread = 0;
        if (!clear) {
            // Reads localConversations, which getConversations creates.
            for ((_, recent) in localConversations) {
                unread += recent.unreadCount
            }
            Log.i(logTag, "unread: $unread")
        }

        var unreadMark = 99
        if (unread < 0) {
            unreadMark = 0
        } else if (unread <= 99) {
            unreadMark = unread
        }
        ShortcutBadger.applyCount(registrar.context(), unreadMark)

    }

    //监听最近会话列表变化
    private fun observeRecentContacts() {
        NIMClient.getService(MsgServiceObserve::class.java).observeRecentContact(Observer { recentConversations ->
            if (recentConversations.isNotEmpty()) {
                for (c in recentConversations) {
                    // Same key format as cacheConversation, so a contact loaded by
                    // getConversations and later changed hits the same entry.
                    val cTag = "${c.sessionType}${c.contactId}"
                    Log.i(logTag, "cTag $lastRecentMessageId")
                    // Only the last recent message id is remembered. A change carrying the same id
                    // is treated as a user info change: it is reported as onUserInfoChanged and
                    // stored for the badge, with no add/update event and no message cached.
                    if (lastRecentMessageId == c.recentMessageId) {
                        notifyUserInfoChanged(c.contactId)
                        localConversations[cTag] = c
                        continue
                    }
                    lastRecentMessageId = c.recentMessageId
                    var notify = "onConversationRefreshAdd"
                    // A contact counts as known if it is cached or is in localFriends, so a
                    // friend's first message updates the friend entry instead of adding a
                    // conversation.
                    if (localConversations.containsKey(cTag) || localFriends.contains(c.contactId)) {
                        notify = "onConversationRefreshUpdate"
                    } else {
                        // A new conversation starts an empty cache list, which the next step fills
                        // with its newest message.
                        messageCache[cTag] = mutableListOf()
                    }

                    // Only keys that already have a cache entry collect the message, so known
                    // conversations without one cache nothing.
                    if (messageCache.containsKey(cTag)) {
                        // getMessageById needs this message to be in the local store.
                        messageCache[cTag]?.add(getMessageById(c.recentMessageId))
                    }
                    Log.i(logTag, "$notify $cTag");
                    // getConversationMap looks up the user info and the newest message again for
                    // the event payload.
                    dispatchEvent("IM", notify, hashMapOf("conversation" to getConversationMap(c)))

                    // Stored after the event so the next change for this key is reported as an
                    // update.
                    localConversations[cTag] = c
                }
                // The badge is recomputed once per batch, after every contact has been stored.
                updateBadge(false)
            }
        }, true)

        // Deletions are only logged; the entry stays in localConversations and still counts toward
        // the badge.
        NIMClient.getService(MsgServiceObserve::class.java).observeRecentContactDeleted(Observer { recentContact ->
            if (recentContact != null) {
                Log.i(logTag, "observeRecentContactDeleted");
            }
        }, true)
    }


    /**
     * Builds the recorder callback and the progress timer once; startRecording reuses both for
     * every recording.
     */
    private fun initRecorder() {
        audioRecorderListener = object : IAudioRecordCallback {
            override fun onRecordReady() {
                Log.i(logTag, "audioRecord ready")
            }

            override fun onRecordStart(file: File?, type: RecordType?) {
                Log.i(logTag, "audioRecord began ${file?.path} ${type}");
                dispatchEvent("AudioRecorder", "onRecordBegan", HashMap())
            }

            override fun onRecordSuccess(file: File?, duration: Long, type: RecordType?) {
                Log.i(logTag, "audioRecord completed ${file?.path} $duration")
                if (file != null) {
                    // A null file reports an empty path and zero duration, so Dart still gets a
                    // completion event.
                    dispatchEvent("AudioRecorder", "onRecordCompleted", hashMapOf("filePath" to file.path, "duration" to duration))
                } else {
                    dispatchEvent("AudioRecorder", "onRecordCompleted", hashMapOf("filePath" to "", "duration" to 0))
                }
            }

            override fun onRecordFail() {
                Log.i(logTag, "audioRecord fail")
                // Failures and user cancels share onRecordCanceled and differ only in the source
                // field.
                dispatchEvent("AudioRecorder", "onRecordCanceled", hashMapOf("source" to "error"))
            }

            override fun onRecordCancel() {
                Log.i(logTag, "audioRecord cancel")
                dispatchEvent("AudioRecorder", "onRecordCanceled", hashMapOf("source" to "user"))
            }

            // Reaching the recorder's own limit only logs; stopping is driven by the timer tick.
            override fun onRecordReachedMaxTime(maxTime: Int) {
                Log.i(logTag, "audioRecord max time $maxTime")
            }

        }

        // Runs for 120100 ms and ticks every 200 ms. The tick stops shorter recordings; onFinish
        // stops the recorder when the requested length lies beyond what a tick can match.
        audioRecorderTimer = object : CountDownTimer(120100, 200) {
            override fun onTick(millisUntilFinished: Long) {
                // getMaxAmplitude comes from the recorder assigned by startRecording; the value
                // sent is divided by 100.
                val power = audioRecorder.getMaxAmplitude().toFloat()
                // Elapsed time since the timer started: with 119900 ms left, position is 200.
                val position = 120100 - millisUntilFinished
                // Stops once elapsed time is within 880 ms of recordDurationMillis; for 61000 the
                // first match is a tick at 60120 ms or later, so about 60.2 s on the 200 ms grid.
                if (Math.abs(recordDurationMillis - position) <= 880) {
                    Log.i(logTag, "stop by tick")
                    // stopRecording cancels this timer, so no further ticks follow, though this
                    // tick still sends its progress event.
                    stopRecording(false)
                }
                dispatchEvent("AudioRecorder", "onRecordProcess", hashMapOf("curPosition" to position, "power" to power / 100.0))
            }

            override fun onFinish() {
                Log.i(logTag, "audioRecorderTimer finish")
                // Passes false, the same value audioRecordStop uses, rather than the true used by
                // audioRecordCancel.
                audioRecorder.stopRecording(false)
            }
        }

        // Cancels the timer when the Flutter view is destroyed so ticks stop reading the recorder;
        // the recorder itself is not stopped here.
        registrar.addViewDestroyListener(object : PluginRegistry.ViewDestroyListener {
            override fun onViewDestroy(view: FlutterNativeView?): Boolean {
                Log.i(logTag, "onViewDestroy")
                audioRecorderTimer.cancel();
                return true
            }
        })
    }

    /**
     * Wraps each event as JSON text with type, name and data so Dart decodes a single format; with
     * no sink yet the text is buffered for onListen.
     */
    private fun dispatchEvent(type: String, name: String, data: Map<String, Any?>?) {

        val text = Gson().toJson(hashMapOf("type" to type, "name" to name, "data" to data))
        Log.i(logTag, text)
        if (events != null) {
            events?.success(text)
        } else {
            pendingEvents.add(text)
        }
    }

    /**
     * Result envelope of a success flag and data, serialized to JSON text; callers pass it to
     * result.success even when the flag is false.
     */
    private fun buildResult(success: Boolean, data: Map<String, Any?>?): String {
        return Gson().toJson(hashMapOf("success" to success, "data" to data))
    }

    /**
     * Returns string fields for a user. An unknown user yields blanks with vip 0 and the default
     * rext; otherwise alias and rext come from the friend record when one exists.
     */
    private fun getUserInfoMap(userId: String): Map<String, String> {
        val info = NIMClient.getService(UserService::class.java).getUserInfo(userId) ?: return hashMapOf(
                "peer" to "",
                "name" to "",
                "alias" to "",
                "avatar" to "",
                "vip" to "0",
                "ext" to "",
                "rext" to "{\"group\": 0}"
        )
        var alias = ""
        var rext = "{\"group\": 0}"
        // Users who are not friends keep an empty alias and the default rext.
        val friend = NIMClient.getService(FriendService::class.java).getFriendByAccount(userId)
        if (friend != null) {
            alias = friend.alias
            val friendExt = friend.extension
            // rext is the stringExt value written by setFriendExt; the friend extension must hold
            // it as a String for the cast to succeed.
            if (friendExt != null && friendExt.isNotEmpty() && friend.extension["stringExt"] != null) {
                rext = friend.extension["stringExt"] as String
            }
        }

        return hashMapOf(
                "peer" to userId,
                "name" to info.name,
                "alias" to alias,
                "avatar" to info.avatar,
                "vip" to if (info.email != null && info.email != "") "1" else "0",
                "ext" to info.extension,
                "rext" to rext
        )
    }

    //获取好友信息Map
    private fun getFriendMap(userId: String): Map<String, Any> {
        // Same shape as a conversation map but with zero unread and an empty lastMsg, since
        // friends are listed without any message lookup.
        val user = getUserInfoMap(userId);
        return hashMapOf(
                "peer" to userId,
                "type" to "P2P",
                "user" to user,
                "unReadNum" to 0,
                "lastMsg" to ""
        )
    }

    private fun notifyUserInfoChanged(userId: String) {
        Log.i(logTag, "onUserInfoChanged")
        dispatchEvent("IM", "onUserInfoChanged", hashMapOf("user" to getUserInfoMap(userId)))
    }

    /**
     * Blocks on a local store query by uuid and takes the first hit, so the uuid must name a
     * locally stored message; an empty result makes get(0) throw.
     */
    private fun getMessageById(uuid: String): IMMessage {
        val list = mutableListOf<String>()
        list.add(uuid)
        return NIMClient.getService(MsgService::class.java).queryMessageListByUuidBlock(list).get(0)
    }

    /**
     * Maps Dart type names to SDK session types, with Group meaning Team; any other name makes
     * getValue throw NoSuchElementException.
     */
    private fun parseSessionType(name: String): SessionTypeEnum {
        val mapping = mapOf(
                "P2P" to SessionTypeEnum.P2P,
                "Group" to SessionTypeEnum.Team,
                "Chatroom" to SessionTypeEnum.ChatRoom,
                "System" to SessionTypeEnum.System
        )
        return mapping.getValue(name)

    }

    /**
     * Stores the contact without raising any event; getConversations uses it while rebuilding the
     * cache.
     */
    private fun cacheConversation(c: RecentContact) {
        val cTag = "${c.sessionType}${c.contactId}"
        localConversations[cTag] = c
        Log.i(logTag, "init conversation $cTag ${localConversations.containsKey(cTag)}")

    }

    /**
     * Reverse of parseSessionType for payloads; only the four listed types map, and another type
     * fails the !! check. The last message is looked up locally and converted with force false.
     */
    private fun getConversationMap(c: RecentContact): Map<String, Any?> {
        val typeMapping = mapOf(
                SessionTypeEnum.P2P to "P2P",
                SessionTypeEnum.Team to "Group",
                SessionTypeEnum.ChatRoom to "Chatroom",
                SessionTypeEnum.System to "System"
        )
        val user = getUserInfoMap(c.contactId)
        val lastMsg = getMessageById(c.recentMessageId);
        return hashMapOf(
                "peer" to c.contactId,
                "type" to typeMapping[c.sessionType]!!,
                "user" to user,
                "unReadNum" to c.unreadCount,
                "lastMsg" to convertMessage(lastMsg, false)
        )
    }

    /**
     * Every type except image, splashImage and sound builds a text message whose remoteExtension
     * tag convertMessage reads back as the message type; plain text has no extension and so comes
     * back as text.
     */
    private fun createMessage(eventType: String, to: String, ste: SessionTypeEnum, content: String, duration: Long, pushContent: String): IMMessage {
        var message: IMMessage;
        // text, face, gift, image, sound and unrecognised types use fixed push texts; rtc, game,
        // timeline, notice and tip use the caller's phrase.
        when (eventType) {
            "text" -> {
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.pushContent = "你收到一条新消息"
            }
            "face" -> {
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.remoteExtension = hashMapOf("tag" to "face")
                message.pushContent = "[表情]"
            }
            "gift" -> {
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.remoteExtension = hashMapOf("tag" to "gift")
                message.pushContent = "[礼物]"
            }
            "splashImage" -> {
                // For image kinds and sound, content is a local file path.
                message = MessageBuilder.createImageMessage(to, ste, File(content))
                val config = CustomMessageConfig()
                // Roaming is turned off for splash images; the tag still lets convertMessage
                // report them as splashImage.
                config.enableRoaming = false
                message.config = config;
                message.remoteExtension = hashMapOf("tag" to "splashImage")
                message.pushContent = "[闪图]"
            }
            "image" -> {
                message = MessageBuilder.createImageMessage(to, ste, File(content))
                message.pushContent = "[图片]"
            }
            "sound" -> {
                // duration comes from the ext argument of sendMessage.
                message = MessageBuilder.createAudioMessage(to, ste, File(content), duration)
                message.pushContent = "[语音]"
            }
            "rtc" -> {
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.remoteExtension = hashMapOf("tag" to "rtc")
                message.pushContent = pushContent
            }
            "game" -> {
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.remoteExtension = hashMapOf("tag" to "game")
                message.pushContent = pushContent
            }
            "timeline" -> {
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.remoteExtension = hashMapOf("tag" to "timeline")
                message.pushContent = pushContent
            }
            "notice" -> {
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.remoteExtension = hashMapOf("tag" to "notice")
                message.pushContent = pushContent
            }
            "tip" -> {
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.remoteExtension = hashMapOf("tag" to "tip")
                message.pushContent = pushContent;
            }
            else -> {
                // Unrecognised types still go out as text tagged unknown, so the receiver sees
                // type unknown.
                message = MessageBuilder.createTextMessage(to, ste, content)
                message.remoteExtension = hashMapOf("tag" to "unknown")
                message.pushContent = "你收到一条新消息"
            }
        }

        return message
    }

    /**
     * Builds the Dart message map: common fields first, then fields for the message type. force
     * true reports attachStatus as transferred whatever the stored state, which getMessages uses
     * for cached messages.
     */
    private fun convertMessage(message: IMMessage, force: Boolean): Map<String, Any?> {
        val isSelf = message.direct === MsgDirectionEnum.Out
        // isPlayed is true only for an incoming audio message whose attachment has transferred and
        // whose status is not read; setAudioPlayed sets that status to read.
        val isPlayed = !isSelf && message.msgType === MsgTypeEnum.audio && message.attachStatus === AttachStatusEnum.transferred && message.status !== MsgStatusEnum.read

        // timestamp is in whole seconds: a message time of 5123 ms gives 5.
        val content = mutableMapOf<String, Any?>(
                "id" to message.uuid,
                "timestamp" to message.time / 1000,
                "isSelf" to isSelf,
                "isPlayed" to isPlayed,
                "hasData" to true,
                "status" to message.status,
                "isRead" to message.isRemoteRead,
                "attachStatus" to if (force) {
                    AttachStatusEnum.transferred
                } else {
                    message.attachStatus
                }
        )
        if (message.msgType != null) {
            when (message.msgType) {
                MsgTypeEnum.text -> {
                    // A text message with a non-empty extension takes its tag as type; if the
                    // extension has no tag, type and content stay unset while hasData stays true.
                    if (message.remoteExtension != null && message.remoteExtension.isNotEmpty()) {
                        if (message.remoteExtension["tag"] != null) {
                            content["type"] = message.remoteExtension["tag"]!!
                            content["content"] = message.content
                        }
                    } else {
                        content["type"] = "text"
                        content["content"] = message.content
                    }
                }
                MsgTypeEnum.image -> {
                    if (message.remoteExtension != null && message.remoteExtension.isNotEmpty()) {
                        // An image message with any extension must carry a tag, as splashImage
                        // messages do, or the !! check throws.
                        content["type"] = message.remoteExtension["tag"]!!
                    } else {
                        content["type"] = "image"
                    }

                    // Local paths become empty strings when the attachment has none; URLs, size
                    // and dimensions pass through as given.
                    val attachment = message.attachment as ImageAttachment
                    val small = attachment.thumbPath ?: ""
                    val origin = attachment.path ?: ""
                    content["images"] = hashMapOf(
                            "small" to hashMapOf("path" to small, "url" to attachment.thumbUrl),
                            "origin" to hashMapOf("path" to origin, "url" to attachment.url, "width" to attachment.width, "height" to attachment.height)
                    )
                    content["md5"] = attachment.md5
                    content["size"] = attachment.size
                }
                MsgTypeEnum.audio -> {
                    content["type"] = "sound"
                    val attachment = message.attachment as AudioAttachment
                    Log.i(logTag, message.attachment.toJson(true).toString())
                    content["path"] = attachment.pathForSave
                    content["url"] = attachment.url
                    content["md5"] = attachment.md5
                    content["duration"] = attachment.duration
                }
                // Call records become a tip whose content is itself JSON text with type rtc and a
                // fixed text.
                MsgTypeEnum.avchat -> {
                    content["type"] = "tip"
                    content["content"] = Gson().toJson(hashMapOf(
                            "type" to "rtc",
                            "data" to hashMapOf("text" to "连麦")
                    ))
                }
                else -> {
                    // Other types return early with hasData false and no type field.
                    content["hasData"] = false
                    return content
                }
            }
        } else {
            content["hasData"] = false
            return content
        }

        return content
    }

    /**
     * Dispatches on the method name. Most branches answer with buildResult JSON, missing arguments
     * answer result.error with Missing Params, and unknown names get notImplemented. Several
     * branches answer at once and report the real outcome later through events.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(logTag, call.method)
        when (call.method) {
            "version" -> {
                // Plain text, unlike the JSON answers of the other branches.
                result.success("Android ${Build.VERSION.RELEASE} - ${NIMClient.getSDKVersion()}")
            }
            "init" -> {
                // Reports success without doing any work; the SDK observers were already
                // registered by the constructor.
                result.success(buildResult(true, hashMapOf("isInited" to true)))
            }
            "login" -> {
                val account: String? = call.argument("account")
                val token: String? = call.argument("token")
                Log.i(logTag, "account $account")
                // A missing account or token answers isLogin false without touching the SDK.
                if (account.isNullOrEmpty()) {
                    result.success(buildResult(false, hashMapOf("isLogin" to false)))
                    return
                } else if (token.isNullOrEmpty()) {
                    result.success(buildResult(false, hashMapOf("isLogin" to false)))
                    return
                }

                val status = NIMClient.getStatus()
                Log.i(logTag, "status: $status")
                if (status != null) {
                    // Only UNLOGIN and KICKOUT start a login. LOGINED replays onSyncOK so Dart
                    // follows the same path as after a sync; other statuses answer isLogin false.
                    when (status) {
                        StatusCode.UNLOGIN, StatusCode.KICKOUT -> {
                            val info = LoginInfo(account, token)
                            // The answer waits for the SDK callback; a thrown error goes to
                            // result.error with the exception text as its code.
                            NIMClient.getService(AuthService::class.java).login(info).setCallback(object : RequestCallback<LoginInfo> {
                                override fun onSuccess(param: LoginInfo?) {
                                    Log.i(logTag, "login $account success")
                                    result.success(buildResult(true, hashMapOf(
                                            "isLogin" to true,
                                            "deviceTag" to deviceInfo.pushChannel,
                                            "deviceId" to deviceInfo.registrationId
                                    )))
                                }

                                override fun onFailed(code: Int) {
                                    Log.i(logTag, "login $account fail $code")
                                    result.success(buildResult(false, hashMapOf("isLogin" to false)))
                                }

                                override fun onException(e: Throwable?) {
                                    Log.i(logTag, "login $account fail")
                                    result.error(e.toString(), null, null)
                                }
                            })
                        }
                        StatusCode.LOGINED -> {
                            Log.i(logTag, "account $account AUTO_LOGIN")
                            dispatchEvent("IM", "onSyncOK", HashMap())
                            result.success(buildResult(true, hashMapOf("isLogin" to true)))
                        }
                        else -> {
                            Log.i(logTag, "status: $status")
                            result.success(buildResult(false, hashMapOf("isLogin" to false)))
                        }
                    }
                } else {
                    Log.i(logTag, "status: $status")
                }

            }
            "logout" -> {
                if (loggedIn) {
                    updateBadge(true);
                    NIMClient.getService(AuthService::class.java).logout()
                }
                // Answers isLogout true whether or not a logout was performed.
                result.success(buildResult(true, hashMapOf(
                        "isLogout" to true,
                        "deviceTag" to deviceInfo.pushChannel,
                        "deviceId" to deviceInfo.registrationId
                )))
            }
            "setAudioPlayerOutputMode" -> {
                val audioOutput: String = call.argument("audioOutput") ?: ""
                // Case-insensitive; anything but RECEIVER, including an empty value, selects the
                // speaker. audioPlayer must exist, so onListen has to have run.
                val device = when (audioOutput.toUpperCase()) {
                    "RECEIVER" -> NimAudioPlayer.PlayDevice.RECEIVER
                    else -> NimAudioPlayer.PlayDevice.SPEAKER
                }
                audioPlayer.setDevice(device)
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "audioRecordStart" -> {
                // Duration is in seconds with a default of 60; one second is added for both the
                // recorder limit and the tick stop, so 60 becomes 61 and 61000 ms.
                val maxDuration = call.argument<Int>("duration") ?: 60
                recordDurationMillis = (maxDuration + 1) * 1000
                startRecording(maxDuration + 1)
                Log.i(logTag, "audioRecordStart")
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "audioRecordStop" -> {
                // Needs a prior audioRecordStart, since stopRecording uses the recorder it
                // assigned.
                stopRecording(false)
                Log.i(logTag, "audioRecordStop")
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "audioRecordCancel" -> {
                stopRecording(true)
                Log.i(logTag, "audioRecordStop")
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "audioPlayerStart" -> {
                val path: String = call.argument("path") ?: ""
                val msgId: String = call.argument("msgId") ?: ""
                // Both path and msgId are required; if no player exists yet, playback is skipped
                // while ok is still true.
                if (path.isEmpty() || msgId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                startAudioPlayer(path, msgId)
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "audioPlayerStop" -> {
                stopAudioPlayer()
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "rtcCall" -> {
                val userId: String = call.argument("userId") ?: ""
                val fromAccountId: String = call.argument("fromAccountId") ?: ""
                val fromAccountName: String = call.argument("fromAccountName") ?: ""
                val fromAccountAvatar: String = call.argument("fromAccountAvatar") ?: ""
                // packetId and freeMinuts arrive as strings and are parsed with parseInt, so they
                // must be numeric; defaults are 1 and 0.
                val packetId: String = call.argument("packetId") ?: "1"
                val freeMinuts: String = call.argument("freeMinuts") ?: "0"
                if (userId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                var success = false
                // Before onListen creates the handler, no call is placed and both success and ok
                // are false.
                if (::rtcHandler.isInitialized) {
                    success = rtcHandler.startCall(userId, hashMapOf(
                            "id" to fromAccountId,
                            "name" to fromAccountName,
                            "avatar" to fromAccountAvatar,
                            "packetId" to Integer.parseInt(packetId),
                            "freeMinuts" to Integer.parseInt(freeMinuts)
                    ))
                }
                result.success(buildResult(success, hashMapOf(
                        "ok" to success
                )))
            }
            "rtcAccept" -> {
                // Same guard as rtcCall; once the handler exists, accept and hangup always answer
                // true, while mute and speaker answer whatever the toggle returns.
                var res = false
                if (::rtcHandler.isInitialized) {
                    rtcHandler.acceptCall()
                    res = true
                }
                result.success(buildResult(res, hashMapOf(
                        "ok" to res
                )))
            }
            "rtcHangup" -> {
                var res = false
                if (::rtcHandler.isInitialized) {
                    rtcHandler.hangUpByUser()
                    res = true
                }
                result.success(buildResult(res, hashMapOf(
                        "ok" to res
                )))
            }
            "rtcSwitchMute" -> {
                var res = false
                if (::rtcHandler.isInitialized) {
                    res = rtcHandler.toggleMicrophone()
                }
                result.success(buildResult(res, hashMapOf(
                        "ok" to res
                )))
            }
            "rtcSwitchSpeaker" -> {
                var res = false
                if (::rtcHandler.isInitialized) {
                    res = rtcHandler.toggleSpeaker()
                }
                result.success(buildResult(res, hashMapOf(
                        "ok" to res
                )))
            }
            "getConversations" -> {
                // The conversation cache is rebuilt on every call. The observer that writes into it
                // is registered on the first call only, so no change is handled twice.
                val firstCall = !::localConversations.isInitialized
                localConversations = mutableMapOf()
                if (firstCall) {
                    observeRecentContacts()
                }
                // Blocking query; every contact is cached and converted, and each conversion looks
                // up user info and the newest message.
                val conversations: MutableList<RecentContact>? = NIMClient.getService(MsgService::class.java).queryRecentContactsBlock()
                if (conversations != null && conversations.isNotEmpty()) {
                    val data = mutableListOf<Map<String, Any?>>()
                    for (c in conversations) {
                        cacheConversation(c)
                        data += getConversationMap(c)
                    }
                    Log.i("conversations", Gson().toJson(data))
                    result.success(buildResult(true, hashMapOf("conversations" to data)))
                } else {
                    // A null or empty list still answers success with an empty array.
                    result.success(buildResult(true, hashMapOf("conversations" to listOf<Map<String, Any?>>())))
                }
            }
            "setAudioPlayed" -> {
                val peer: String = call.argument("peer") ?: ""
                val peerType: String = call.argument("peerType") ?: ""
                val messageId: String = call.argument("messageId") ?: ""
                if (peer.isEmpty() || peerType.isEmpty() || messageId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // Only messageId is used for the lookup; peer and peerType are checked for
                // presence but not read further.
                val message = getMessageById(messageId);
                Log.i(logTag, "before message status ${message.uuid} ${message.status}")
                // Sets status read on the loaded object, so convertMessage on it reports isPlayed
                // false.
                message.setStatus(MsgStatusEnum.read)
                Log.i(logTag, "after message status ${message.uuid} ${message.status}")
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "sendMessage" -> {
                val peer: String? = call.argument("peer")
                val peerType: String? = call.argument("peerType")
                val type: String? = call.argument("type")
                val content: String? = call.argument("content")
                // ext carries the audio duration as a numeric string with default 0; a non-numeric
                // value throws in toLong.
                val ext: String = call.argument("ext") ?: "0"
                val duration: Long = ext.toLong()
                val phrase: String? = call.argument("phrase")
                // phrase becomes the push text only for rtc, game, timeline, notice and tip.
                val pushContent: String = phrase ?: ""
                Log.i(logTag, "message params $peer $peerType $type $content")
                // content is required for every type, including image and sound, where it is the
                // file path.
                if (peer.isNullOrEmpty() || peerType.isNullOrEmpty() || type.isNullOrEmpty() || content.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }

                // An unknown peerType throws here before any message is built.
                val ste = parseSessionType(peerType)
                val message = createMessage(type, peer, ste, content, duration, pushContent)
                NIMClient.getService(MsgService::class.java).sendMessage(message, true).setCallback(object : RequestCallback<Void?> {
                    override fun onSuccess(param: Void?) {
                        Log.i(logTag, "message[${message.uuid}] send success ")
                    }

                    override fun onFailed(code: Int) {
                        Log.i(logTag, "message[${message.uuid}] send fail code: $code")
                        //错误码 7101 当做发送成功
                        if (code == 7101) {
                            Log.i(logTag, "message[${message.uuid}] send success ")
                        } else {
                            // Any other failure code is reported with a fixed error text, not the
                            // code.
                            dispatchEvent("IM", "onMessageSendFail", hashMapOf(
                                    "sessionId" to message.sessionId,
                                    "messageId" to message.uuid,
                                    "error" to "非法操作或没有权限"
                            ))
                        }
                    }

                    override fun onException(error: Throwable?) {
                        Log.i(logTag, "message[${message.uuid}] send fail error: $error");
                        dispatchEvent("IM", "onMessageSendFail", hashMapOf(
                                "sessionId" to message.sessionId,
                                "messageId" to message.uuid,
                                "error" to error.toString()
                        ))
                    }

                });
                // Answered before the send completes, so success here only means the message was
                // built and handed to the SDK; failures arrive later as onMessageSendFail.
                result.success(buildResult(true, hashMapOf("message" to hashMapOf("id" to message.uuid))))
            }
            "sendNotification" -> {
                val userId: String = call.argument("userId") ?: ""
                if (userId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                val notification = CustomNotification()
                notification.sessionId = userId
                notification.sessionType = SessionTypeEnum.P2P
                notification.content = call.argument<String>("content") ?: ""
                // content must be JSON with a msgId naming a message in the local store.
                val message = getMessageById(Gson().fromJson(notification.content, CustomNotificationContent::class.java).msgId!!)

                // A local tip message with unread counting turned off is saved to the P2P session
                // before the referenced message is removed locally and the notification is sent.
                val tipMessage = MessageBuilder.createTipMessage(userId, SessionTypeEnum.P2P)
                val config = CustomMessageConfig()
                config.enableUnreadCount = false
                tipMessage.config = config
                NIMClient.getService(MsgService::class.java).saveMessageToLocal(tipMessage, true);

                // Removes the referenced message from local history.
                NIMClient.getService(MsgService::class.java).deleteChattingHistory(message)

                // Sent without a callback; ok is true whatever the delivery outcome.
                NIMClient.getService(MsgService::class.java).sendCustomNotification(notification)
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "revokeMessage" -> {
                val peer: String = call.argument("peer") ?: ""
                val peerType: String = call.argument("peerType") ?: ""
                val messageId: String = call.argument("messageId") ?: ""
                if (peer.isEmpty() || peerType.isEmpty() || messageId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // As in setAudioPlayed, peer and peerType are only checked; the message is found
                // by id.
                val message = getMessageById(messageId);

                NIMClient.getService(MsgService::class.java).revokeMessage(message).setCallback(object : RequestCallback<Void> {
                    override fun onSuccess(param: Void?) {
                        Log.i(logTag, "revokeMessage success")
                        // Success echoes peer and messageId; failures send only result false, with
                        // no ids.
                        dispatchEvent("IM", "onMessageRevoked", hashMapOf(
                                "result" to true,
                                "sessionId" to peer,
                                "messageId" to messageId
                        ))
                    }

                    override fun onFailed(code: Int) {
                        Log.i(logTag, "revokeMessage fail $code")
                        dispatchEvent("IM", "onMessageRevoked", hashMapOf(
                                "result" to false
                        ))
                    }

                    override fun onException(exception: Throwable?) {
                        Log.i(logTag, "revokeMessage exception $exception")
                        dispatchEvent("IM", "onMessageRevoked", hashMapOf(
                                "result" to false
                        ))
                    }

                })
                // Answered immediately; the revoke outcome arrives later as onMessageRevoked.
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "getMessages" -> {
                val peer: String? = call.argument("peer")
                val peerType: String? = call.argument("peerType")
                // count arrives as a string and is converted with toInt; an absent value means 0.
                val count: Int = call.argument<String?>("count")?.toInt() ?: 0;
                val lastMsgId: String = call.argument("lastMsgId") ?: ""
                if (peer.isNullOrEmpty() || peerType.isNullOrEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // With peerType P2P and peer abc the key is P2Pabc, the same key the
                // recent-contact observer builds for that contact.
                val cTag = "$peerType$peer";
                Log.i(logTag, "key $cTag");

                // Without lastMsgId, an empty message stamped with the current time anchors the
                // pull, so history starts from now; otherwise the named local message is the
                // anchor.
                val lastMessage: IMMessage = if (lastMsgId != "") {
                    getMessageById(lastMsgId)
                } else {
                    MessageBuilder.createEmptyMessage(peer, parseSessionType(peerType), System.currentTimeMillis())
                }
                Log.i(logTag, "last message $lastMsgId ${lastMessage.uuid}")

                // Pulls up to count messages relative to the anchor message.
                NIMClient.getService(MsgService::class.java).pullMessageHistory(lastMessage, count, true)
                        .setCallback(object : RequestCallbackWrapper<MutableList<IMMessage>?>() {
                            override fun onResult(code: Int, result: MutableList<IMMessage>?, exception: Throwable?) {
                                Log.i(logTag, "getMessage remote $code")
                            }

                            override fun onSuccess(param: MutableList<IMMessage>?) {
                                val list = param ?: mutableListOf()
                                // When the remote history is empty and this conversation has a
                                // cache entry, the entry is removed, so it is consumed on the
                                // first such pull. The cached messages are converted with
                                // force=true so attachStatus reads transferred.
                                if (list.isEmpty() && messageCache.containsKey(cTag)) {
                                    val tempList = messageCache[cTag] ?: listOf()
                                    messageCache.remove(cTag)
                                    val messages = tempList.map { convertMessage(it, true) }
                                    Log.i(logTag, "getMessage temp ${tempList.size}")
                                    result.success(buildResult(true, hashMapOf("messages" to messages)))
                                } else if (list.isNotEmpty() && list.last().time > lastMessage.time) {
                                    Log.i(logTag, "getMessage remote error")
                                    result.success(buildResult(true, hashMapOf("messages" to listOf<IMMessage>())))
                                } else {
                                    // The converted list is reversed, so Dart gets the messages in
                                    // the opposite order to the SDK list.
                                    val messages = list.map { convertMessage(it, false) }.reversed()
                                    Log.i(logTag, "getMessage remote ${list.size}")
                                    result.success(buildResult(true, hashMapOf("messages" to messages)))
                                }
                            }

                            override fun onFailed(code: Int) {
                                Log.i(logTag, "getMessage remote fail $code")
                                // Failure still answers success true with an empty list.
                                result.success(buildResult(true, hashMapOf("messages" to listOf<IMMessage>())))
                            }

                        })
            }
            "setRead" -> {
                val peer: String? = call.argument("peer")
                val peerType: String? = call.argument("peerType")
                val lastMessageId: String = call.argument("lastMessageId") ?: ""
                if (peer.isNullOrEmpty() || peerType.isNullOrEmpty() || lastMessageId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                val ste = parseSessionType(peerType)

                // Sends a read receipt for the given message and clears the local unread count;
                // ste is needed only for the clear.
                NIMClient.getService(MsgService::class.java).sendMessageReceipt(peer, getMessageById(lastMessageId))
                NIMClient.getService(MsgService::class.java).clearUnreadCount(peer, ste)
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "blockUser" -> {
                val userId: String = call.argument("userId") ?: ""
                if (userId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // A user already on the blacklist gets ok without any action.
                if (!NIMClient.getService(FriendService::class.java).isInBlackList(userId)) {
                    NIMClient.getService(FriendService::class.java).addToBlackList(userId).setCallback(object : RequestCallback<Void?> {
                        override fun onSuccess(param: Void?) {
                            Log.i(logTag, "addBlackList success");
                            // On success Dart is told to drop the conversation, the badge is set
                            // to zero, and the user leaves localFriends.
                            dispatchEvent("IM", "onConversationRefreshRemove", hashMapOf(
                                    "conversation" to hashMapOf(
                                            "peer" to userId,
                                            "type" to "P2P",
                                            "user" to HashMap<String, Any?>(),
                                            "unReadNum" to 0,
                                            "lastMsg" to ""
                                    )
                            ))
                            updateBadge(true)
                            localFriends.remove(userId)
                        }

                        override fun onFailed(code: Int) {
                            Log.i(logTag, "addBlackList error $code");
                        }

                        override fun onException(error: Throwable?) {
                            Log.i(logTag, "addBlackList error $error");
                        }

                    })
                    // Local and roaming recent contacts are deleted right away, without waiting
                    // for the block to succeed.
                    NIMClient.getService(MsgService::class.java).deleteRecentContact2(userId, SessionTypeEnum.P2P)
                    NIMClient.getService(MsgService::class.java).deleteRoamingRecentContact(userId, SessionTypeEnum.P2P)
                }
                // Answered immediately; block failures are only logged.
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "getBlackAccountIds" -> {
                val blackAccountIds = NIMClient.getService(FriendService::class.java).blackList
                result.success(buildResult(true, hashMapOf("accountIds" to blackAccountIds)))
            }
            "removeBlackAccountById" -> {
                val userId: String = call.argument("userId") ?: ""
                if (userId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return;
                }
                NIMClient.getService(FriendService::class.java).removeFromBlackList(userId).setCallback(object : RequestCallback<Void?> {
                    override fun onSuccess(param: Void?) {
                        Log.i(logTag, "removeBlackList success");
                        // The user rejoins localFriends, so later recent-contact changes for them
                        // are reported as updates.
                        localFriends.add(userId)
                        // Dart gets a synthetic conversation whose lastMsg is an empty text
                        // stamped with the current time in milliseconds, its id being that time as
                        // text.
                        dispatchEvent("IM", "onConversationRefreshAdd", hashMapOf(
                                "conversation" to hashMapOf(
                                        "peer" to userId,
                                        "type" to "P2P",
                                        "user" to getUserInfoMap(userId),
                                        "unReadNum" to 0,
                                        "lastMsg" to hashMapOf(
                                                "type" to "text",
                                                "content" to "",
                                                "isSelf" to false,
                                                "isRead" to true,
                                                "id" to Date().time.toString(),
                                                "timestamp" to Date().time
                                        )
                                )
                        ))
                    }

                    override fun onFailed(code: Int) {
                        Log.i(logTag, "removeBlackList error $code");
                    }

                    override fun onException(error: Throwable?) {
                        Log.i(logTag, "removeBlackList error $error");
                    }

                })
                result.success(buildResult(true, hashMapOf("ok" to true)))
            }
            "getFriends" -> {
                val friendAccounts = NIMClient.getService(FriendService::class.java).friendAccounts
                Log.i(logTag, "friendAccountIds: $friendAccounts")
                val friends = mutableListOf<Map<String, Any>>()
                // Rebuilt from scratch on each call, so blockUser and the observer work from the
                // latest list.
                localFriends = mutableListOf()

                for (userId in friendAccounts) {
                    Log.i(logTag, "friend: $userId")
                    //如果用户在黑名单中，则不能加到好友列表中
                    if (NIMClient.getService(FriendService::class.java).isInBlackList(userId)) {
                        continue
                    }
                    // getFriendMap calls getUserInfoMap once per friend, so alias and rext are
                    // current at listing time.
                    friends += getFriendMap(userId)
                    localFriends.add(userId)

                }
                Log.i("friends", Gson().toJson(friends))

                result.success(buildResult(true, hashMapOf("friends" to friends)))
            }
            "setFriendAlias" -> {
                val userId: String = call.argument("userId") ?: ""
                val name: String = call.argument("name") ?: ""
                if (userId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // An empty name is allowed and is sent as the alias.
                val fields = mapOf(Pair(FriendFieldEnum.ALIAS, name))
                NIMClient.getService(FriendService::class.java).updateFriendFields(userId, fields)
                        .setCallback(object : RequestCallback<Void> {
                            override fun onSuccess(param: Void?) {
                                Log.i(logTag, "removeBlackList success");
                                notifyUserInfoChanged(userId)
                                // The answer waits for the SDK; onUserInfoChanged goes out first,
                                // carrying the alias as read back by getUserInfoMap.
                                result.success(buildResult(true, hashMapOf("ok" to true)))
                            }

                            override fun onFailed(code: Int) {
                                Log.i(logTag, "setFriendAlias error $code")
                                result.success(buildResult(false, hashMapOf("ok" to false)))
                            }

                            override fun onException(error: Throwable?) {
                                Log.i(logTag, "setFriendAlias error $error")
                                result.success(buildResult(false, hashMapOf("ok" to false)))
                            }

                        })
            }
            "setFriendExt" -> {
                val userId: String = call.argument("userId") ?: ""
                val ext: String = call.argument("ext") ?: ""
                if (userId.isEmpty()) {
                    result.error("Missing Params", null, null)
                    return
                }
                // Stored under stringExt inside the friend extension, the key getUserInfoMap reads
                // back as rext.
                val extension = mapOf(Pair(FriendFieldEnum.EXTENSION, mapOf("stringExt" to ext)))
                NIMClient.getService(FriendService::class.java).updateFriendFields(userId, extension)
                        .setCallback(object : RequestCallback<Void> {
                            override fun onSuccess(param: Void?) {
                                Log.i(logTag, "removeBlackList success")
                                notifyUserInfoChanged(userId)
                                result.success(buildResult(true, hashMapOf("ok" to true)))
                            }

                            override fun onFailed(code: Int) {
                                Log.i(logTag, "setFriendAlias error $code")
                                result.success(buildResult(false, hashMapOf("ok" to false)))
                            }

                            override fun onException(error: Throwable?) {
                                Log.i(logTag, "setFriendAlias error $error")
                                result.success(buildResult(false, hashMapOf("ok" to false)))
                            }

                        })
            }
            else -> {
                result.notImplemented();
            }
        }
    }


    /**
     * Sets the sink first so new events go straight out, builds the player and call handler on
     * this sink, then flushes buffered events in the order they were raised and empties the
     * buffer. A second listen replaces the player and handler.
     */
    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Log.i(logTag, "start listening")
        events = eventSink
        audioPlayer = NimAudioPlayer.Factory.create(registrar.context(), eventSink)
        rtcHandler = NimAvChatPlugin.NimAvChatFactory.create(registrar, eventSink)
        for (text in pendingEvents) {
            events?.success(text)
        }
        pendingEvents.clear()

    }


    /**
     * events is left set, so dispatchEvent keeps sending to the last sink instead of buffering.
     */
    override fun onCancel(arguments: Any?) {
        Log.i("", "cancel listen")
    }


    /**
     * Does nothing until onListen has built the player.
     */
    private fun startAudioPlayer(path: String, msgId: String) {
        if (::audioPlayer.isInitialized) {
            audioPlayer.play(path, msgId)
        }
    }

    private fun stopAudioPlayer() {
        if (::audioPlayer.isInitialized) {
            audioPlayer.stop()
        }
    }

    /**
     * Gets a recorder for this length in seconds, starts it, then restarts the shared timer so
     * ticks count from this start.
     */
    private fun startRecording(duration: Int) {
        audioRecorder = AacAudioRecorder.getInstance(registrar.context(), duration, audioRecorderListener)
        audioRecorder.startRecording()
        audioRecorderTimer.start()

    }

    /**
     * Cancels the timer before the recorder so no later tick reads a stopped recorder.
     */
    private fun stopRecording(cancel: Boolean) {
        audioRecorderTimer.cancel()

        audioRecorder.stopRecording(cancel)
    }
}
