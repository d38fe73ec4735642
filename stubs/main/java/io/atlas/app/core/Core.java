package io.atlas.app.core;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

/**
 * Stand-in for the app's native tunnel engine, a userspace network stack ("gvisor") that no served
 * package provides; it runs on the JVM host only. It moves no packets: it takes ownership of the tun
 * descriptor, keeps it and the callbacks while the tunnel is up, and closes the descriptor when the
 * tunnel stops.
 */
public final class Core {

    public static final Core INSTANCE = new Core();

    /** Keeps one of the engine's own sockets out of the tunnel. */
    public interface Protect {
        boolean protect(int fd);
    }

    /** Names the app package that owns a connection. */
    public interface Resolver {
        String resolve(int protocol, InetSocketAddress source, InetSocketAddress target, int uid);
    }

    private int tunFd = -1;
    private Protect protect;
    private Resolver resolver;

    private Core() {
    }

    public synchronized void startTun(int fd, Protect protect, Resolver resolver, String stack, String address, String dns) {
        this.tunFd = fd;
        this.protect = protect;
        this.resolver = resolver;
    }

    public synchronized void stopTun() throws IOException {
        if (this.tunFd != -1) {
            FileDescriptor descriptor = new FileDescriptor();
            try {
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                field.setInt(descriptor, this.tunFd);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
            new FileInputStream(descriptor).close();
        }
        this.tunFd = -1;
        this.protect = null;
        this.resolver = null;
    }

    public void forceGC() {
        System.gc();
    }
}
