/*
 * Runs one activation exchange with the stored USB device on a background ActivationUsbTask and
 * turns the raw reply into a yes/no result for the caller's listener. The listener methods are
 * called from the task's thread, not from the calling one.
 */
package com.Jalvelia.AndroidHelloWorld;

public class ActivationHelper {

    public static void activateDevice(byte[] cmd, final ActivationListener listener) {
        ActivationUsbTask activationUsbTask = new ActivationUsbTask(cmd,App.getInstance().getUsbManager(), App.getInstance().getUsbDevice(), new ActivationUsbTask.ActivationUsbCallBack() {
            @Override
            public void onCallBack(byte[] data) {

                boolean activateState = false;
                // The reply counts as success only when the byte at index 6 is 1, and a reply of
                // six bytes or fewer gives false.
                if (data.length > 6 && data[6] == 1) {
                    activateState = true;
                }

                if (listener != null){
                    listener.activateSuccess(activateState);
                }
            }

            @Override
            public void onActivateError(String message, int usb_activate_error) {
                if (listener != null){
                    listener.onError(message, usb_activate_error);
                }
            }

            @Override
            public void onWriteSuccess(String message) {

            }
        });
        activationUsbTask.start();
    }

    public interface ActivationListener{
        void onError(String message, int usb_activate_error);
        void activateSuccess(boolean activateState);
    }
}
