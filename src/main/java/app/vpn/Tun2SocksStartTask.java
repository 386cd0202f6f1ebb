/*
 * Runnable that starts tun2socks on the given file descriptor, pointed at the SOCKS endpoint
 * host:port, and logs what it returns; any exception is logged and swallowed, so the running
 * thread ends normally.
 */
package app.vpn;

import android.util.Log;

import com.telderio.core.android.Android;

public final class Tun2SocksStartTask implements Runnable {
    public final String host;
    public final int port;
    public final int fd;

    public Tun2SocksStartTask(String host, int port, int fd) {
        this.host = host;
        this.port = port;
        this.fd = fd;
    }

    @Override
    public void run() {
        try {
            String socksAddr = host + ":" + port;
            Log.d("TelderioVpnService", "Starting tun2socks with fd=" + fd + ", socks=" + socksAddr);
            // 1500 is the MTU, the same as the TUN interface's.
            String result = Android.tun2SocksStart(fd, socksAddr, 1500L, "error");
            Log.d("TelderioVpnService", "tun2SocksStart returned: " + result);
        } catch (Exception error) {
            Log.e("TelderioVpnService", "tun2SocksStart failed", error);
        }
    }
}
