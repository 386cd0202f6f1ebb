// Stands in for the fd hand-off of the TUN descriptor: ParcelFileDescriptor.detachFd under
// Robolectric, whose libcore path calls a FileDescriptor method the JDK lacks.
package shadows;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @RealObject ParcelFileDescriptor real;

    // A dup'd descriptor has no file behind its shadow, so the number is read off the real one.
    @Implementation
    protected int detachFd() {
        // Unlike Android, leaves the descriptor attached and closable.
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        return ReflectionHelpers.getField(fd, "fd");
    }
}
