package io.atlas.app.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's descriptor hand-off, ParcelFileDescriptor.detachFd, which fails under
 * Robolectric on SDK 35: it gives up the raw descriptor so that its new owner alone closes it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        int fd = this.getFd();
        FileDescriptor descriptor = this.getFileDescriptor();
        ReflectionHelpers.callInstanceMethod(descriptor, "unregisterCleanup");
        ReflectionHelpers.setField(descriptor, "fd", -1);
        try {
            // Marks the ParcelFileDescriptor closed; the raw descriptor is no longer its own.
            this.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fd;
    }
}
