// Stands in for the system installer's session under Robolectric, whose session drops what the app
// writes into it: each APK that the app writes into a session is kept by name and size, so the
// console can show what was handed to the installer. Everything else is Robolectric's session.
package cz.quavimex.stubs

import android.content.pm.PackageInstaller
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        writes += "$name, $lengthBytes B"
        return super.openWrite(name, offsetBytes, lengthBytes)
    }

    companion object {
        val writes = CopyOnWriteArrayList<String>()
    }
}
