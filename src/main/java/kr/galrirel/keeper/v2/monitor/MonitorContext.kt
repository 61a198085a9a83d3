/*
 * Holds mutable process-wide flags about the monitored target; the watchdog reads isViewer to gate
 * reports.
 */
package kr.galrirel.keeper.v2.monitor

object MonitorContext {
    var targetPkg: String? = null
    var targetApp: String = "unknown"
    var isViewer: Boolean = false
    var isPlayer: Boolean = false
    var isMonitoringEnabled: Boolean = false
    var isInformation: Boolean = false
}
