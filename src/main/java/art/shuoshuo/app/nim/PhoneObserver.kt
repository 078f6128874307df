/*
 * Tracks whether the phone's call state is idle by registering one shared listener with the
 * telephony service. Callers get the instance through getInstance, switch call-state listening on
 * or off with setListening, and read idle, which each call-state callback overwrites.
 * Service-state changes are only logged.
 */
package art.shuoshuo.app.nim

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.util.Log
import io.flutter.plugin.common.PluginRegistry

class PhoneObserver private constructor(private val registrar:PluginRegistry.Registrar) : PhoneStateListener() {

    companion object {
        private var instance: PhoneObserver? = null

        /**
         * use PhoneObserver.getInstance(registrar).idle when need
         */
        fun getInstance(registrar: PluginRegistry.Registrar): PhoneObserver {
            // The first registrar passed is kept, and later calls return the existing instance and
            // ignore their argument.
            return instance ?: PhoneObserver(registrar = registrar).also { instance = it }
        }
    }

    private val tag = "NimRtc PhoneObserver"

    init {
        Log.i(tag,"init")
    }

    /**
     * 服务状态发生改变
     */
    override fun onServiceStateChanged(serviceState: ServiceState?) {
        super.onServiceStateChanged(serviceState)
        Log.i(tag,"onServiceStateChanged $serviceState")
    }
    /** 电话的呼叫状态已经改变
     * @param state         (CALL_STATE_IDLE,CALL_STATE_OFFHOOK,(CALL_STATE_RINGING)) 系统电话状态
     * @param phoneNumber   电话号码，一般不会用到
     */
    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        super.onCallStateChanged(state, phoneNumber)
        Log.i(tag,"onCallStateChanged $state")
        // Ringing and off-hook both set idle to false, and only CALL_STATE_IDLE sets it back to
        // true.
        idle = (state == TelephonyManager.CALL_STATE_IDLE)
    }

    fun setListening(enable: Boolean) {
        val m = registrar.context().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (enable) {
            //一定要加else，来打开和关闭 PhoneStateListener#LISTEN_CALL_STATE
            //不加else的话start之后,结束不掉这个Listener
            m.listen(this, PhoneStateListener.LISTEN_CALL_STATE)
        } else {
            m.listen(this, PhoneStateListener.LISTEN_NONE)
        }
    }

    /** 空闲状态（挂机，默认）   */
    var idle: Boolean = true
        /**
         * Starts true, so reads before any callback arrives report idle.
         */
        private set
}
