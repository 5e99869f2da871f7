package cn.hardy.bus;

import android.util.Log;

import com.eltator.twsdk.model.CodeMessage;

/**
 * Stand-in for the event bus: a posted event is written to logcat under the tag "bus" as
 * "name=value" (a CodeMessage as "code message"), where its subscribers, tests and the start,
 * read it.
 */
public class a {
    private static final a instance = new a();

    public static a a() {
        return instance;
    }

    public void a(c event) {
        Object value = event.value;
        if (value instanceof CodeMessage) {
            value = ((CodeMessage) value).getFirst() + " " + ((CodeMessage) value).getSecond();
        }
        Log.i("bus", event.name + "=" + value);
    }
}
