package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Interfaces.ISmsListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Receives SMS_RECEIVED and hands the text of the message to the bound listener (the mobile
 * confirmation dialog takes it as the code).
 */
public class SmsReceiver extends BroadcastReceiver {

    private static ISmsListener listener;

    public static void bindListener(ISmsListener listener) {
        SmsReceiver.listener = listener;
    }

    /**
     * The parts of one message arrive together in "pdus"; their bodies are joined in order.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (listener == null || extras == null)
            return;
        Object[] pdus = (Object[]) extras.get("pdus");
        String format = extras.getString("format");
        StringBuilder text = new StringBuilder();
        for (Object pdu : pdus)
            text.append(SmsMessage.createFromPdu((byte[]) pdu, format).getMessageBody());
        listener.messageReceived(text.toString());
    }
}
