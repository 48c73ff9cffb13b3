/*
 * Wraps common Android platform actions in one stateless singleton: checking and requesting
 * permissions, opening settings, store, web, social and dialer screens, and composing email with
 * an optional attachment. The permission requests first filter the given permissions through
 * hasPermission. They open the system dialog only when something is missing; otherwise they call
 * the listener synchronously. The system's answer then arrives through the caller's
 * onRequestPermissionsResult, not through this object, so in these methods the listener is only
 * called on the already-granted path. Launches without a catch block let ActivityNotFoundException
 * reach the caller.
 */
package com.elravex.common

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import androidx.annotation.IntDef
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elravex.fragments.DorterenFragmentV4
import com.elravex.interfaces.DorterenLocationPermission
import com.elravex.interfaces.DorterenPermissionListener
import java.io.File
import java.util.Locale

object DorterenHelper {

    /**
     * These are the values returned by getPermissionStatus, and the PermissionStatus annotation
     * lets lint restrict annotated Int results to these three.
     */
    const val GRANTED = 0
    const val DENIED = 1
    const val BLOCKED_OR_NEVER_ASKED = 2

    @Retention(AnnotationRetention.RUNTIME)
    @IntDef(GRANTED, DENIED, BLOCKED_OR_NEVER_ASKED)
    annotation class PermissionStatus

    /**
     * Separates a soft denial from a hard one. A permission that is not granted but still gets a
     * rationale gives DENIED. One that is not granted and gets no rationale gives
     * BLOCKED_OR_NEVER_ASKED, which covers both the never-asked state and the don't-ask-again
     * state, because the platform reports no rationale in both.
     */
    @PermissionStatus
    fun getPermissionStatus(activity: Activity, androidPermissionName: String): Int {
        if (ContextCompat.checkSelfPermission(activity, androidPermissionName) != PackageManager.PERMISSION_GRANTED) {
            return if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermissionName)) {
                BLOCKED_OR_NEVER_ASKED
            } else DorterenHelper.DENIED
        }
        return DorterenHelper.GRANTED
    }

    /**
     * Opens this app's system details page, where the user can grant a blocked permission by hand;
     * the "package" scheme URI built from the app's package name selects that page.
     */
    fun goToSettings(context: Context) {
        val myAppSettings = Intent()
        myAppSettings.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        myAppSettings.data = Uri.fromParts("package", context.packageName, null)
        context.startActivity(myAppSettings)
    }

    /**
     * Tries the store app's market URI first. If no activity handles it, it falls back to the web
     * details page for the same package, started for a result with request code 128.
     */
    fun goToPlayStore(activity: Activity, context: Context) {
        try {
            activity.startActivity(buildToPlayStore(context))
        } catch (e: ActivityNotFoundException) {
            activity.startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)), 128)
        }
    }

    /**
     * This is the Fragment version of the method above, so the fallback's result is delivered to
     * the fragment's onActivityResult with code 128.
     */
    fun goToPlayStore(fragment: Fragment, context: Context) {
        try {
            fragment.startActivity(buildToPlayStore(context))
        } catch (e: ActivityNotFoundException) {
            fragment.startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)), 128)
        }
    }

    fun goToUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    /**
     * When the native app package is installed, the page-id deep link replaces the caller's web
     * URL; otherwise the web URL is used unchanged, and goToUrl does the launch either way.
     */
    fun goToFacebook(context: Context, fbId: String, fbUrl: String) {
        var urlToUse = fbUrl
        if (isAppInstalled(context, "com.facebook.katana")) {
            try {
                urlToUse = "fb://page/$fbId"
            } catch (ex: Exception) {
                urlToUse = "fb://facewebmodal/f?href=$fbUrl"
            }

        }
        goToUrl(context, urlToUse)
    }

    /**
     * Both branches open an http URL: the "_u" form only when the app package is installed, and
     * the plain profile URL otherwise.
     */
    fun goToInstagram(context: Context, instagramId: String) {
        val uri = Uri.parse("http://instagram.com/_u/$instagramId")
        val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        if (isAppInstalled(context, "com.instagram.android")) {
            context.startActivity(instagramIntent)
        } else {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + instagramId)))
        }
    }

    /**
     * The argument is used as a package name, and the app counts as installed exactly when
     * getPackageInfo does not throw NameNotFoundException.
     */
    fun isAppInstalled(context: Context, uri: String): Boolean {
        val pm = context.getPackageManager()
        var isAppInstalled = false
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            isAppInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
            isAppInstalled = false
        }

        return isAppInstalled
    }

    /**
     * ACTION_CALL places the call without a confirmation step, so the CALL_PHONE permission must
     * already be granted at run time. NEW_TASK lets a non-activity context start it, and the
     * number is inserted verbatim after "tel:".
     */
    fun useTelephone(context: Context, phoneNumber: String) {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        callIntent.data = Uri.parse(String.format(Locale.getDefault(), "tel:%s", phoneNumber))
        context.startActivity(callIntent)
    }

    /**
     * NO_HISTORY drops the store activity from the back stack once the user leaves it.
     */
    private fun buildToPlayStore(context: Context): Intent {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        return goToMarket
    }

    /**
     * All three sendMail overloads share buildToMailIntent. This Context one starts the chooser
     * without a result, while the Activity and Fragment ones use request code 129. The Fragment
     * overload takes a non-null File, so it always attempts an attachment.
     */
    fun sendMail(context: Context, mailsTo: List<String>, subject: String, body: String, file: File?, intentTitle: String) {
        context.startActivity(buildToMailIntent(mailsTo, subject, body, file, intentTitle))
    }

    fun sendMail(activity: Activity, context: Context, mailsTo: List<String>, subject: String, body: String, file: File?, intentTitle: String) {
        activity.startActivityForResult(buildToMailIntent(mailsTo, subject, body, file, intentTitle), 129)
    }

    fun sendMail(fragment: Fragment, context: Context, mailsTo: List<String>, subject: String, body: String, file: File, intentTitle: String) {
        fragment.startActivityForResult(buildToMailIntent(mailsTo, subject, body, file, intentTitle), 129)
    }

    /**
     * Builds an ACTION_SENDTO mailto intent wrapped in a chooser titled intentTitle. Recipients go
     * both into the URI, joined by ";", and into EXTRA_EMAIL as an array; for example, ["a@x",
     * "b@y"] gives the data "mailto: a@x;b@y".
     */
    private fun buildToMailIntent(mailsTo: List<String>, subject: String, body: String, file: File?, intentTitle: String): Intent {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse(String.format("mailto: %s", TextUtils.join(";", mailsTo)))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.putExtra(Intent.EXTRA_EMAIL, mailsTo.toTypedArray())

        // The attachment is first copied under its own name into the external storage root, and
        // the copy's path is what gets attached. If the copy throws, the error is logged and the
        // chooser still opens without an attachment.
        if (file != null) {
            try {
                val auxFile = File(Environment.getExternalStorageDirectory(), file.name)
                DorterenUtilities.copyFile(file, auxFile)
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + auxFile.absolutePath))
            } catch (ex: Exception) {
                DorterenLogger.logError(ex)
            }

        }

        // Permite com que seja apresentado ao usuário o intent de escolha antes de se enviar o email
        return Intent.createChooser(intent, intentTitle)
    }

    /**
     * Counts every account visible to the app, of any type, so any registered account makes this
     * true.
     */
    fun hasMailConnected(context: Context): Boolean {
        val accountManager = AccountManager.get(context)
        return accountManager.accounts.size > 0
    }

    /**
     * Returns the raw PackageManager constant rather than a PermissionStatus value; the
     * requestPermission methods compare it with PERMISSION_DENIED.
     */
    @Suppress("ResourceType")
    fun hasPermission(context: Context, permission: String): Int {
        return ContextCompat.checkSelfPermission(context, permission)
    }

    /**
     * Método inteligente para requisitar permissões do sistema operacional
     * @param fragment
     * @param permissions Conjunto de permissões a serem requisitadas
     * @param requestCode Código da requisição para ser utilizado no retorno da requisição
     * @param permissionListener Listener responsável por tratar todos os possíveis retornos para requisição da permissão
     */
    fun requestPermission(fragment: DorterenFragmentV4, permissions: Array<String>, requestCode: Int, permissionListener: DorterenPermissionListener) {
        // Below API 23 permissions are granted at install time, so the listener is told they were
        // accepted without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val denied = ArrayList<String>()
            for (permission in permissions) {
                // The activity!! call throws if the fragment is not attached, so this must only
                // run while the fragment is attached.
                if (hasPermission(fragment.activity!!, permission) == PackageManager.PERMISSION_DENIED) {
                    denied.add(permission)
                }
            }
            if (denied.size > 0) {
                // If any permission is missing, the whole input array is requested, including
                // entries already held, and the outcome reaches the fragment's
                // onRequestPermissionsResult.
                fragment.requestPermissions(permissions, requestCode)
            } else {
                permissionListener.permissionAccepted()
            }
        } else {
            permissionListener.permissionAccepted()
        }
    }

    /**
     * Método inteligente para requisitar permissões do sistema operacional
     * @param context
     * @param permissions Conjunto de permissões a serem requisitadas
     * @param requestCode Código da requisição para ser utilizado no retorno da requisição
     * @param permissionListener Listener responsável por tratar todos os possíveis retornos para requisição da permissão
     */
    fun requestPermission(context: Context, permissions: Array<String>, requestCode: Int, permissionListener: DorterenPermissionListener) {
        // Follows the same flow but asks only for the missing permissions. For example, requesting
        // CAMERA and a location permission while CAMERA is already held asks the system for the
        // location permission alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Verifica se cada uma das permissões não foram aprovadas ainda
            val denied = ArrayList<String>()
            for (permission in permissions) {
                if (hasPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    denied.add(permission)
                }
            }
            if (denied.size > 0) {
                // The cast throws ClassCastException if the context is not an Activity, but it
                // runs only when something is missing; a fully granted set never reaches it.
                val activity = context as Activity
                ActivityCompat.requestPermissions(activity, denied.toTypedArray(), requestCode)
            } else {
                permissionListener.permissionAccepted()
            }
        } else {
            permissionListener.permissionAccepted()
        }
    }

    /**
     * Behaves like the DorterenFragmentV4 overload for any Fragment, with results delivered to the
     * fragment rather than its activity.
     */
    fun requestPermission(fragment: Fragment, permissions: Array<String>, requestCode: Int, permissionListener: DorterenPermissionListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Verifica se cada uma das permissões não foram aprovadas ainda
            val denied = ArrayList<String>()
            for (permission in permissions) {
                if (hasPermission(fragment.activity!!, permission) == PackageManager.PERMISSION_DENIED) {
                    denied.add(permission)
                }
            }
            if (denied.size > 0) {
                fragment.requestPermissions(permissions, requestCode)
            } else {
                permissionListener.permissionAccepted()
            }
        } else {
            permissionListener.permissionAccepted()
        }
    }

    /**
     * Método para ir até configurações de gps do celular
     * @param context
     */
    fun goToLocation(context: Context) {
        // Opens the system location-source settings screen without an options bundle.
        ContextCompat.startActivity(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), null)
    }

    /**
     * Permite validar e solicitar se necessário a permissão para acesso à GPS
     * @param context
     * @param permissions todas as permissões pertinentes a localização necessárias para validação
     * @param requestCode
     * @param permissionListener
     */
    fun requestLocationPermission(context: Context, permissions: Array<String>, requestCode: Int, permissionListener: DorterenLocationPermission) {
        // Mirrors the Context requestPermission, but reports success through
        // permissionLocationAccepted instead of permissionAccepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Verifica se cada uma das permissões não foram aprovadas ainda
            val denied = ArrayList<String>()
            for (permission in permissions) {
                if (hasPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    denied.add(permission)
                }
            }
            if (denied.size > 0) {
                // The same cast rule as the Context overload applies: it throws only for a
                // non-Activity context that is missing a permission.
                val activity = context as Activity
                ActivityCompat.requestPermissions(activity, denied.toTypedArray(), requestCode)
            } else {
                permissionListener.permissionLocationAccepted()
            }
        } else {
            permissionListener.permissionLocationAccepted()
        }
    }
}
