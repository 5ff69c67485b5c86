/*
 * Keeps one shared Bluetooth handler that finds devices whose names contain one of the P2PService
 * brand strings and opens an insecure RFCOMM socket to one of them. getBtHandler builds the
 * instance lazily, and it registers itself for pairing, discovery and ACL broadcasts. onReceive
 * records candidates in deviceReadyForConnection, availableDevices and unBondedDevices, and
 * checkAndConnectToDevice turns those into a connection through openSocketForDevice. The
 * busyConnecting flag wraps each blocking connect, so isBusy and getConnectedBluetoothDevice
 * reflect a connect in progress. destroy unregisters the receiver, closes the socket and clears
 * the shared instance, so the next getBtHandler call starts fresh.
 */
package com.calravio.pickit.print.ppvp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BTHandler extends BroadcastReceiver {
    /**
     * Service record UUID passed to createInsecureRfcommSocketToServiceRecord by both connect
     * methods.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Shared instance created by getBtHandler and set back to null by destroy; isBusy returns
     * false while it is null.
     */
    static BTHandler btHandler = null;
    /**
     * Unbonded, brand-matching devices reported by ACTION_FOUND. checkAndConnectToDevice scans
     * them for P2PService.specificPrinter to request a bond, and clears them before restarting
     * discovery. Being static, the list is not reset by destroy.
     */
    public static ArrayList<BluetoothDevice> unBondedDevices = new ArrayList<>();
    Context context = null;

    private BluetoothDevice connectedBluetoothDevice = null;
    private Object lock = new Object();
    /**
     * True only while a blocking connect runs; both connect methods reset it in finally, so an
     * exception cannot leave it set.
     */
    private boolean busyConnecting = false;
    private boolean delayAfterClose = false;
    /**
     * Lowered by one on each checkAndConnectToDevice pass that has no bonded device, set to 0 by a
     * successful open and to 10 by resetAndReconnect; onReceive logs it.
     */
    private int firstTime = 2;
    /**
     * Bonded, brand-matching devices from ACTION_FOUND; a device found again is removed and
     * re-added, so it appears once, at the end.
     */
    private ArrayList<BluetoothDevice> availableDevices = new ArrayList<BluetoothDevice>();

    private BluetoothAdapter bluetoothAdapter;
    private Set<BluetoothDevice> pairedDevices;
    private BluetoothSocket bluetoothSocket = null;

    /**
     * Device announced by an ACL_CONNECTED or PAIRING_REQUEST broadcast; checkAndConnectToDevice
     * tries it before scanning bonded devices.
     */
    private BluetoothDevice deviceReadyForConnection = null;
    /**
     * Attempts made on deviceReadyForConnection; onReceive sets it back to 0 whenever it names a
     * new pending device.
     */
    private int deviceRetries = 0;
    public static boolean isBusy()
    {
        if(btHandler != null)
            return btHandler.busyConnecting;
        return false;
    }



    /**
     * Leaves context and the adapter null and registers for nothing; only the private constructor
     * sets up broadcasts.
     */
    public BTHandler(){

    }

    private BTHandler(Context context){

        Log.d("test","Creating BT handler");
        this.context = context;
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();



            // Pairing and ACL-connect broadcasts feed deviceReadyForConnection, and ACTION_FOUND
            // feeds the device lists; the other actions only reach the log line in onReceive.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);


            context.registerReceiver(this, filter);


            // Discovery starts here only when P2PService.brandName starts with "Hi";
            // checkAndConnectToDevice applies the same test before restarting it.
            if (P2PService.brandName.startsWith("Hi")) {

                bluetoothAdapter.startDiscovery();
            }
        }
        catch(Exception e){}
    }

    /**
     * Turns an enabled adapter off and back on, sleeping 500 ms after each call on the calling
     * thread, so the caller waits about one second; when the adapter is off it only logs. Every
     * exception, interruption included, is swallowed.
     */
    public static void toggleBluetooth()
    {
        try {

            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Log.d("test", "Toggling BT");

                BluetoothAdapter.getDefaultAdapter().disable();
                Thread.sleep(500);
                BluetoothAdapter.getDefaultAdapter().enable();
                Thread.sleep(500);
            }
            else
            {
                Log.d("test", "BT disabled");
            }
        }catch(Exception ex){}
    }

    /**
     * The first call fixes the context; later calls ignore their argument and return the same
     * instance until destroy clears it.
     */
    public static BTHandler getBtHandler(Context context) {

        try {
            if (btHandler == null) {
                btHandler = new BTHandler(context);
            }
        }
        catch(Exception e)
        {

        }
        return btHandler;
    }

    public void cancelDiscovery(){
        return;

    }

    public void destroy(){
        Log.d("test","Destroying BT handler");

        // Unregistering comes first so no broadcast arrives during teardown; each step has its own
        // try, so a failed unregister still lets the socket close and the fields reset.
        try {
            context.unregisterReceiver(this);
        }
        catch(Exception e){}
        try {
            bluetoothSocket.close();
        }
        catch(Exception e){}

        btHandler = null;
        bluetoothSocket = null;
        connectedBluetoothDevice = null;
    }

    public ArrayList<BluetoothDevice> getAvailableDevices() {
        return availableDevices;
    }

    /**
     * With a null socket, close throws and the catch leaves every field unchanged,
     * connectedBluetoothDevice included.
     */
    public void closeSocket() {
       try {
            Log.d("test", "Closing bluetooth socket");
            bluetoothSocket.close();
            bluetoothSocket = null;
            delayAfterClose = true;
            connectedBluetoothDevice = null;
        }
        catch(Exception ex){

        }
    }

    public void resetAndReconnect(){

        firstTime = 10;

    }
    /**
     * Reconnects to the remembered connectedBluetoothDevice and returns at once if the socket is
     * already open. If that device is null the name lookup throws, and the catch clears the socket
     * and device; a device that lost its bond is dropped in the same way.
     */
    void connectBluetoothSocket() {
        try {
            if(bluetoothSocket != null && bluetoothSocket.isConnected())
                return;

            Log.d("test", "Connecting bluetooth socket..." + connectedBluetoothDevice.getName());
            if (connectedBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                busyConnecting = true;

                bluetoothSocket = connectedBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                bluetoothSocket.connect();
                Log.d("test", "Bluetooth socket connected...");
            } else {
                bluetoothSocket = null;
                connectedBluetoothDevice = null;
            }
        } catch (Exception ex) {
            Log.d("test", "Could not connect to socket");
            // Closes a socket that was created but failed to connect before dropping the
            // reference.
            if(bluetoothSocket != null){
                try {bluetoothSocket.close();}
                catch(Exception e){}
            }
            bluetoothSocket = null;
            connectedBluetoothDevice = null;

        }
        finally{
            busyConnecting = false;
        }
    }

    /**
     * Opens a blocking connection to the given device. On success it becomes
     * connectedBluetoothDevice and the pending-device retry state is reset. A failure or an
     * unbonded device leaves bluetoothSocket null, which is how checkAndConnectToDevice tells
     * whether the open worked.
     */
    void openSocketForDevice(BluetoothDevice btDevice)
    {
        try {

            busyConnecting = true;
            Log.d("test", "Opening bluetooth socket..." + btDevice.getName());
            if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

                bluetoothSocket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                bluetoothSocket.connect();
                connectedBluetoothDevice = btDevice;
                Log.d("test", "Bluetooth socket connected...");
                deviceReadyForConnection = null;
                deviceRetries = 0;
                firstTime = 0;
            } else {
                bluetoothSocket = null;
                connectedBluetoothDevice = null;

            }
        } catch (Exception ex) {
            Log.d("test", "Could not connect to socket");
            if(bluetoothSocket != null){
                try {bluetoothSocket.close();}
                catch(Exception e){}
            }
            bluetoothSocket = null;
            connectedBluetoothDevice = null;

            // Re-reads the default adapter, which the next bonded-device scan in
            // checkAndConnectToDevice uses.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        }
        finally{
            busyConnecting = false;
        }
    }
    /**
     * Finds a public no-argument isConnected method on the device's runtime class and invokes it.
     * Any lookup or call failure is rethrown as IllegalStateException instead of being swallowed.
     */
    public static boolean isConnected(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("isConnected", (Class[]) null);
            return (boolean) m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    public void checkAndConnectToDevice() {
        try {
            Log.d("test","Checking BT devices");

            // Skips the pass while a connect is running, so passes do not overlap a blocking
            // connect.
            if (busyConnecting)
                return;

            // A pending device comes first: while nothing bonded is connected, each pass makes one
            // attempt and returns. Starting from 0, deviceRetries goes 1, 2 and 3 with an attempt
            // each, and the fourth pass reaches 4 and drops the device.
            if(deviceReadyForConnection != null) {
                if(connectedBluetoothDevice == null || connectedBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Log.d("test", "DEVICE CONNECTING " + deviceRetries + " : " + deviceReadyForConnection);
                    deviceRetries++;
                    if (deviceRetries <= 3)
                        openSocketForDevice(deviceReadyForConnection);
                    else
                    {
                        deviceReadyForConnection = null;
                        deviceRetries = 0;
                    }
                    return;
                }
                else
                {
                    // A bonded device is already connected, so the pending one is discarded.
                    deviceReadyForConnection = null;
                }
            }

            // Falls back to the bonded devices: the first brand-matching device whose open leaves
            // a socket ends the loop, and a failed open clears bluetoothSocket so the next match
            // is tried.
            if(connectedBluetoothDevice == null || connectedBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                pairedDevices = bluetoothAdapter.getBondedDevices();
                firstTime--;
                for (BluetoothDevice pairedDevice : pairedDevices) {
                    String deviceName = pairedDevice.getName();

                    if (deviceName != null && (deviceName.contains(P2PService.brandName) || deviceName.contains(P2PService.brandName1) || deviceName.contains(P2PService.brandName2)) && pairedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        openSocketForDevice(pairedDevice);

                        if (bluetoothSocket != null)
                            break;
                    }
                }
                // With still no connection, looks for specificPrinter among the discovered
                // unbonded devices. A bond is requested only for the first name match, and only if
                // it is neither bonding nor bonded; the pass then waits 3 s on the calling thread.
                if (connectedBluetoothDevice == null) {
                    Log.d("test","Available devices: " + availableDevices.size());
                    for (BluetoothDevice device : unBondedDevices) {
                        try {
                            String name = device.getName();
                            Log.d("test","BT Device available: " + name + ", " + device.getAddress());
                            if(name != null && P2PService.specificPrinter != null && name.contains(P2PService.specificPrinter)) {
                                Log.d("test","Auto bonding with device: " + name + " " + P2PService.specificPrinter);
                                if (device.getBondState() != BluetoothDevice.BOND_BONDING && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        device.createBond();
                                    }

                                    Thread.sleep(3000);
                                }

                                break;
                            }
                        }
                        catch(Exception e){}
                    }

                    // Clears both lists before a new discovery so ACTION_FOUND rebuilds them from
                    // fresh results; a scan already running is left alone.
                    if(P2PService.brandName.startsWith("Hi"))
                    {
                        if(!bluetoothAdapter.isDiscovering()) {
                            Log.d("test", "Starting discovery...");
                            availableDevices.clear();
                            unBondedDevices.clear();
                            bluetoothAdapter.startDiscovery();
                        }
                    }


                }
            }
            else {
                if (bluetoothSocket != null && bluetoothSocket.isConnected()) {

                }
            }
        }
        catch(Exception ex){}
    }
    public BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    /**
     * Returns the device only when no connect is in progress and the socket is connected; null
     * covers every other case.
     */
    public BluetoothDevice getConnectedBluetoothDevice() {
        if(busyConnecting)
            return null;
        if(bluetoothSocket != null && bluetoothSocket.isConnected())
            return  connectedBluetoothDevice;
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The first inner block matches actions by substring. Its own catch means a failure there,
        // such as a device with a null name, does not stop the ACTION_FOUND check below.
        try {
            String action = intent.getAction();
            Log.d("test", "BT: OnReceive " + action + " " + firstTime);

            try {
                if (action.contains("ACL_CONNECTED")) {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // getType exists only from API 18, so these log lines are guarded by the SDK
                    // check.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        Log.d("test", "BT: ACL_CONNECTED: " + device.getName() + " - " + device.getBluetoothClass() + ": " + device.getBondState() + ": " + device.getType() + ": " + device.getAddress());

                    // An ACL connect makes a device pending only if it is bonded and its name
                    // matches a brand; a pairing request below needs only the name match.
                    if(device.getBondState() == BluetoothDevice.BOND_BONDED)
                    {
                        String name = device.getName();
                        if(name.contains(P2PService.brandName) || name.contains(P2PService.brandName1) || name.contains(P2PService.brandName2))
                        {

                            deviceReadyForConnection = device;
                            deviceRetries = 0;
                        }
                    }

                }
                else if (action.contains("ACL_DISCONNECTED")) {

                } else if (action.contains("PAIRING_REQUEST")) {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        Log.d("test", "BT: PAIRING_REQUEST: " + device.getName() + " - " + device.getBluetoothClass() + ": " + device.getBondState() + ": " + device.getType() + ": " + device.getAddress());

                    String name = device.getName();
                    if(name.contains(P2PService.brandName) || name.contains(P2PService.brandName1) || name.contains(P2PService.brandName2))
                    {

                        deviceReadyForConnection = device;
                        deviceRetries = 0;
                    }



                }
            }catch(Exception ex){}

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonded finds go to availableDevices and BOND_NONE finds go to unBondedDevices; a
                // device still bonding is ignored. A null name returns before any brand check.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        Log.d("test", "BTDevice found: " + device.getName() + " - " + device.getBluetoothClass() + ": " + device.getBondState() + ": " + device.getType() + ": " + device.getAddress());


                    if(device.getName() == null)
                        return;

                    if (device.getName().contains(P2PService.brandName) || device.getName().contains(P2PService.brandName1) || device.getName().contains(P2PService.brandName2)) {


                        // Membership uses BluetoothDevice equality, so each device is kept once
                        // and moves to the end when found again.
                        if (availableDevices.contains(device)) {
                            availableDevices.remove(device);
                        }
                        availableDevices.add(device);
                    }
                }
                else if(device.getBondState() == BluetoothDevice.BOND_NONE)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        Log.d("test", "BTDevice available: " + device.getName() + " - " + device.getBluetoothClass() + ": " + device.getBondState() + ": " + device.getType() + ": " + device.getAddress());


                    if (device.getName() == null)
                        return;

                    if (device.getName().contains(P2PService.brandName) || device.getName().contains(P2PService.brandName1) || device.getName().contains(P2PService.brandName2)) {


                        if(unBondedDevices.contains(device))
                        {
                            unBondedDevices.remove(device);
                        }
                        unBondedDevices.add(device);
                    }
                }
            }
        }
        catch(Exception e)
        {

        }
    }
}
