package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Reads the kind of a push intent: its "message_type" extra, or "gcm" for a plain message.
 */
public class PushMessaging {

	private static PushMessaging instance;

	public static synchronized PushMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new PushMessaging();
		}
		return instance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
