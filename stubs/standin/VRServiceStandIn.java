package standin;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the device's VR service, com.htc.vr.core.server/.VRService: the API range it
 * speaks, its client registry and each client's state, server-ready sent back on startServer
 * together with the OEM binder, connection channels whose far end it reads, config data by key,
 * controller models as zip files, and finishActivity sent to its clients on request.
 */
public class VRServiceStandIn extends IVRService.Stub {
    /** What the service knows of one registered client. */
    public static class Client {
        public final IVRClient_api1 token;
        public final Bundle info;
        public boolean started;
        public boolean validate;
        public boolean resumed;
        public boolean focused;

        Client(IVRClient_api1 token, Bundle info) {
            this.token = token;
            this.info = info;
        }
    }

    public int minApi = 1;
    public int maxApi = 1;
    public String apiVersion = "2.1.8";
    public boolean hasExternalDisplay = false;
    public boolean dimScreen = false;
    public boolean offersExtension = true;
    public final Map<String, String> config = new HashMap<>();
    /** Entries of the controller model archive, by device type. */
    public final Map<Integer, Map<String, byte[]>> controllerModels = new HashMap<>();
    public final Map<IBinder, Client> clients = new LinkedHashMap<>();
    public final OEMServiceStandIn oem = new OEMServiceStandIn();
    /** The service's ends of the connections it opened, in order. */
    public final List<InputStream> connections = new ArrayList<>();

    @Override
    public int getMinApiVersion() {
        return minApi;
    }

    @Override
    public int getMaxApiVersion() {
        return maxApi;
    }

    @Override
    public IBinder getApi(int apiLevel) {
        return apiLevel == 1 ? mApi1.asBinder() : null;
    }

    public Client client(IVRClient_api1 token) {
        return clients.get(token.asBinder());
    }

    /** Reads what has arrived on every connection since the last read. */
    public byte[] received() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (InputStream in : connections) {
            out.write(in.readNBytes(in.available()));
        }
        return out.toByteArray();
    }

    /** Asks every registered client to finish its Activity. */
    public void finishClients() throws RemoteException {
        for (Client c : clients.values()) {
            c.token.finishActivity();
        }
    }

    private final IVRServiceExtension_api1.Stub mExtension = new IVRServiceExtension_api1.Stub() {
        @Override
        public AssetFileDescriptor getControllerModelFileDescriptor(int deviceType) {
            Map<String, byte[]> entries = controllerModels.get(deviceType);
            if (entries == null) {
                return null;
            }
            try {
                File file = File.createTempFile("controller" + deviceType, ".zip",
                        RuntimeEnvironment.getApplication().getCacheDir());
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                    for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                        zip.putNextEntry(new ZipEntry(e.getKey()));
                        zip.write(e.getValue());
                        zip.closeEntry();
                    }
                }
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
            } catch (IOException e) {
                return null;
            }
        }
    };

    private final IVRService_api1.Stub mApi1 = new IVRService_api1.Stub() {
        @Override
        public String getApiVersion() {
            return apiVersion;
        }

        @Override
        public void registerClient(IVRClient_api1 client, Bundle info) {
            clients.put(client.asBinder(), new Client(client, info));
        }

        @Override
        public void unregisterClient(IVRClient_api1 client) {
            clients.remove(client.asBinder());
        }

        /** The server starts for this client and answers later, as a separate process does. */
        @Override
        public void startServer(IVRClient_api1 client, boolean validate) {
            Client c = client(client);
            c.started = true;
            c.validate = validate;
            Device.post(() -> {
                try {
                    client.serverReady(hasExternalDisplay, dimScreen);
                    client.updateOEMInternalBinder(oem.asBinder());
                    Device.serverRunning(true);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        @Override
        public void stopServer(IVRClient_api1 client) {
            client(client).started = false;
            Device.serverRunning(false);
        }

        @Override
        public void resumeServer(IVRClient_api1 client) {
            client(client).resumed = true;
        }

        @Override
        public void suspendServer(IVRClient_api1 client) {
            client(client).resumed = false;
        }

        @Override
        public void notifyClientFocusd(IVRClient_api1 client, boolean focused) {
            client(client).focused = focused;
        }

        /** Opens a channel: the caller gets its write end, the service keeps the read end. */
        @Override
        public ParcelFileDescriptor makeConnection() {
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                connections.add(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]));
                return pipe[1];
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getConfigData(String key) {
            return config.get(key);
        }

        @Override
        public IVRServiceExtension_api1 getExtension_2() {
            return offersExtension ? mExtension : null;
        }
    };
}
