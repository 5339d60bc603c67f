/*
 * Holds a process-wide singleton that init creates from the application context. Every getter
 * builds its object on first call while holding the instance's lock, so concurrent first calls
 * share one object. The ApiClient differs: only createApiClient builds it, and each call replaces
 * the previous one. prepare therefore belongs after createApiClient. getInstance returns null
 * until init has run.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Builds and holds the library's shared objects. init() creates it once per process; every
 * object is built on first use, so their constructors can look each other up here.
 */
class ServiceLocator {
    /**
     * volatile so that getInstance, which takes no lock, sees an instance published by init on
     * another thread.
     */
    private static volatile ServiceLocator instance;
    private final Context context;
    private Gson gson;
    private SharedPreferences preferences;
    private ReferralCodeHolder referralCodeHolder;
    private EventQueue eventQueue;
    private RecordingManager recordingManager;
    private SharingManager sharingManager;
    private RecordingStore recordingStore;
    private ApiClient apiClient;
    private IdProvider idProvider;
    private CachedActivityManager shareTargets;
    private BitmapFileCodec frameDecoder;
    private ShareEventReporter listenerRegistry;

    /**
     * init passes the application context, so the locator never holds on to an activity.
     */
    private ServiceLocator(Context context) {
        this.context = context;
    }

    /**
     * Locks on the class. Later calls return the first instance and ignore their context.
     */
    static synchronized ServiceLocator init(Context context) {
        if (instance == null) {
            instance = new ServiceLocator(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null before init; callers such as the send and share tasks dereference the result
     * directly.
     */
    static ServiceLocator getInstance() {
        return instance;
    }

    /**
     * Builds the managers once the ApiClient exists, since they register with it.
     */
    void prepare() {
        getRecordingManager();
        getSharingManager();
        getListenerRegistry();
    }

    synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            // A private preferences file named "garlador", opened once and then reused.
            preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    synchronized Gson getGson() {
        if (gson == null) {
            // Built once and shared; the overflow strategy serializer keeps the context so it can
            // rebuild strategies when reading.
            gson = new GsonBuilder()
                .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(context))
                .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                .registerTypeAdapter(InstrumentedAction.class, new InstrumentedActionSerializer())
                .registerTypeAdapter(NotificationEvent.class, new JsonDeserializer<NotificationEvent>() {
                    // The "type" picks the event class; events of other types are read as null.
                    @Override
                    public NotificationEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        // A missing "type" becomes the empty string and matches neither branch.
                        // getAsJsonObject throws if the element is not a JSON object.
                        JsonElement type = json.getAsJsonObject().get("type");
                        String name = type == null ? "" : type.getAsString();
                        if (name.equals("SENT_SHARE_OPENED")) {
                            // Delegating with the concrete subclass avoids re-entering this
                            // deserializer, which is registered for NotificationEvent exactly.
                            return context.deserialize(json, SentShareOpenedEvent.class);
                        } else if (name.equals("RECEIVED_SHARE_OPENED")) {
                            return context.deserialize(json, ReceivedShareOpenedEvent.class);
                        }
                        return null;
                    }
                })
                .create();
        }
        return gson;
    }

    synchronized ReferralCodeHolder getReferralCodeHolder() {
        if (referralCodeHolder == null) {
            referralCodeHolder = new ReferralCodeHolder();
        }
        return referralCodeHolder;
    }

    synchronized EventQueue getEventQueue() {
        if (eventQueue == null) {
            eventQueue = new EventQueue();
        }
        return eventQueue;
    }

    /**
     * Java's intrinsic locks are reentrant, so a constructor that calls another getter on the same
     * thread does not deadlock.
     */
    synchronized RecordingManager getRecordingManager() {
        if (recordingManager == null) {
            recordingManager = new RecordingManager(context);
        }
        return recordingManager;
    }

    synchronized SharingManager getSharingManager() {
        if (sharingManager == null) {
            sharingManager = new SharingManager(context);
        }
        return sharingManager;
    }

    synchronized RecordingStore getRecordingStore() {
        if (recordingStore == null) {
            recordingStore = new RecordingStore(context);
        }
        return recordingStore;
    }

    /**
     * Null until createApiClient has run.
     */
    synchronized ApiClient getApiClient() {
        return apiClient;
    }

    synchronized IdProvider getIdProvider() {
        if (idProvider == null) {
            idProvider = new RandomIdProvider();
        }
        return idProvider;
    }

    synchronized CachedActivityManager getShareTargets() {
        if (shareTargets == null) {
            shareTargets = CachedActivityManager.create(context);
        }
        return shareTargets;
    }

    synchronized BitmapFileCodec getFrameDecoder() {
        if (frameDecoder == null) {
            frameDecoder = new BitmapFileCodec();
        }
        return frameDecoder;
    }

    synchronized ShareEventReporter getListenerRegistry() {
        if (listenerRegistry == null) {
            listenerRegistry = new ShareEventReporter();
        }
        return listenerRegistry;
    }

    /**
     * The system property garlador.api.url, when set, replaces the given API URL.
     */
    synchronized ApiClient createApiClient(ApiKey apiKey, IdentityManager identityManager, String baseUrl, String appName, String appVersion, String wrapperName, String wrapperVersion) {
        // Returns baseUrl unless the system property is set, in which case its value is used
        // instead.
        String url = System.getProperty("garlador.api.url", baseUrl);
        // The HTTP cache directory sits under the app's cache dir; any ApiClient built earlier is
        // replaced.
        apiClient = new ApiClient(apiKey, identityManager, url, appName, appVersion, wrapperName, wrapperVersion, new File(context.getCacheDir(), "garlador-http"));
        return apiClient;
    }

    /**
     * Not cached: each call makes a new tracker, using the given context rather than the stored
     * one.
     */
    SessionTracker createSessionTracker(Context context, Uri appUri) {
        return new SessionTracker(context, appUri);
    }
}
