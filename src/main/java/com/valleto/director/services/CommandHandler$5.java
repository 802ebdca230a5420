package com.valleto.director.services;

import com.valleto.director.domains.Device;

/**
 * Runs a serial command on one device and hands the result, keyed by that device's MAC, to the
 * notification service.
 */
class CommandHandler$5 implements Runnable {
    final Device val$device;
    final boolean val$hex;
    final boolean val$appendCr;
    final boolean val$appendLf;
    final CommandHandler this$0;

    CommandHandler$5 (final CommandHandler commandHandler, final Device val$device, final boolean val$hex, final boolean val$appendCr, final boolean val$appendLf) {
        this.this$0 = commandHandler;
        this.val$device = val$device;
        this.val$hex = val$hex;
        this.val$appendCr = val$appendCr;
        this.val$appendLf = val$appendLf;
    }

    @Override
    public void run() {
        // This blocks the worker thread until the command returns. The result is forwarded exactly
        // as returned.
        final String serialDataResult = this.this$0.executeSerialCommand(this.val$device, this.val$hex, this.val$appendCr, this.val$appendLf);
        this.this$0.serviceManager.getNotificationService().notifySerialData(this.val$device.getMacAddress(), serialDataResult);
    }
}
