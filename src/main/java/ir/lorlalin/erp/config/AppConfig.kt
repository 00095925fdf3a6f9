package ir.lorlalin.erp.config

/**
 * The app's settings. baseUrl is the ERP's web app: set it to the ERP's own address (and the
 * deep-link host in AndroidManifest.xml to its host). As shipped it points at this machine.
 */
object AppConfig {

    const val baseUrl = "http://localhost"

    const val notificationsUrl = "$baseUrl/notifications"

    private val fcmConfig = FCMConfig(projectId = "erp-local")

    data class FCMConfig(val projectId: String)

    fun getFCMConfig(): FCMConfig = fcmConfig

    fun getBuildVariantInfo(): String =
        "baseUrl=$baseUrl, notificationsUrl=$notificationsUrl, fcmProject=${fcmConfig.projectId}"
}
