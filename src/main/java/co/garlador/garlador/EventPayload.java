/*
 * Holds an event name, a local timestamp taken at construction and EventData built from this
 * payload and a session id. Gson writes these under the annotated keys.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/*
 * Event sent with the keys "event", "localTime" and "eventData".
 */

class EventPayload {
    @SerializedName("event")
    public String eventName;

    @SerializedName("eventData")
    public EventData eventData;

    @SerializedName("localTime")
    public String localTime;

    /**
     * Static, so one value serves every payload.
     */
    static String userAgent;

    public EventPayload(String eventName, String sessionId) {


        this.eventName = eventName;
        this.localTime = Utils.localTimestamp();
        // Runs last, so EventData receives a payload whose name and time are already set.
        this.eventData = new EventData(this, sessionId);
    }

    public static void setUserAgent(String userAgent) {
        EventPayload.userAgent = userAgent;
    }
}
