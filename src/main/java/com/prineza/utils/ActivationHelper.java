/*
 * Sends an activation payload to the stored USB device on a new ActivationUsbTask thread and turns
 * the device's answer into a yes/no result for the listener. The listener is called on that worker
 * thread, and transfer failures reach its onError instead.
 */
package com.prineza.utils;

public class ActivationHelper {

    public interface ActivationListener {
        void activateSuccess(boolean isSuccess);

        void onError(String errorMsg, int errorCode);

    }


    public static void activateDevice(final byte[] cmd, final ActivationListener activationListener) {
        ActivationUsbTask d = new ActivationUsbTask(cmd, App.getInstance().getUsbManager(), App.usbDevice, new ActivationUsbTask.ActivationUsbCallBack() {
            @Override
            public void onWriteSuccess(String log) {
            }


            @Override
            public void onCallBack(byte[] arg1) {

                boolean isActiveSuccess = false;
                // Success only when byte 6 of the answer is 1; any other value, or an answer of
                // seven bytes or fewer, gives false.
                if (arg1.length > 6 && (arg1[6] == 1)) {
                    isActiveSuccess = true;
                }


                if (activationListener != null) {
                    activationListener.activateSuccess(isActiveSuccess);
                }

            }

            @Override
            public void onActivateError(String errorMsg, int errorCode) {
                if (activationListener != null) {
                    activationListener.onError(errorMsg, errorCode);
                }
            }
        });
        d.start();

    }
}
