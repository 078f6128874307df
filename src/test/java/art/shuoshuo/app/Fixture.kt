/*
 * Gives the tests a signed-in app and short ways to read it. signedIn() prepares accounts and the
 * device, launches, logs alice in, and loads her friends and conversations. The Phone extensions
 * turn JSON replies and recorded events into maps.
 */
package art.shuoshuo.app

import com.netease.nimlib.sdk.NimCloud

/** The app launched as the start launches it, with alice signed in; bob is her friend, carol a stranger. */
fun signedIn(push: Boolean = false, before: () -> Unit = {}): Phone {
    // Created first, since its constructor resets NimCloud and would drop any accounts made
    // earlier.
    val phone = Phone()
    NimCloud.createAccount("alice", "secret", "Alice", "", "", "")
    NimCloud.createAccount("bob", "bobtoken", "Bob", "", "", "")
    NimCloud.createAccount("carol", "caroltoken", "Carol", "", "", "")
    NimCloud.makeFriends("alice", "bob")
    // Device setup and before() both run ahead of launch, so the starting app sees them.
    if (push) phone.phone("push", "")
    before()
    phone.launch()
    phone.nim("login", "account" to "alice", "token" to "secret")
    phone.nim("getFriends")
    phone.nim("getConversations")
    return phone
}

/** A NIM method call; its JSON reply decoded. */
fun Phone.nim(method: String, vararg args: Pair<String, Any?>): Map<String, Any?> =
    Phone.json(call("nim", method, mapOf(*args)).value as String)

/**
 * Throws when the key is missing or its value is not an object.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.map(key: String) = this[key] as Map<String, Any?>

/** The data of each event of that name so far, in order. */
fun Phone.eventData(name: String): List<Map<String, Any?>> =
    events.map { Phone.json(it) }.filter { it["name"] == name }.map { it.map("data") }

/**
 * Names of all events so far, in order, including those from starting and signing in.
 */
fun Phone.eventNames(): List<Any?> = events.map { Phone.json(it)["name"] }

/** alice's message to peer; its id. */
fun Phone.send(peer: String, content: String, type: String = "text"): String =
    nim("sendMessage", "peer" to peer, "peerType" to "P2P", "type" to type, "content" to content).map("data").map("message")["id"] as String

/**
 * count and lastMsgId are passed on exactly as given; the tests send count as text.
 */
@Suppress("UNCHECKED_CAST")
fun Phone.history(peer: String, vararg args: Pair<String, Any?>): List<Map<String, Any?>> =
    nim("getMessages", "peer" to peer, "peerType" to "P2P", *args).map("data")["messages"] as List<Map<String, Any?>>
