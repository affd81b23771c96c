/*
 * Caches two kinds of tickets and turns them into request headers: client tickets keyed by client
 * key, and access tickets keyed by client key plus open id, each kept in its own private
 * SharedPreferences file. The get methods answer from these caches first and fall back to
 * freshClientTicket or freshAccessTicket, which block on a CountDownLatch until the fetcher calls
 * back. The header methods pass a stored ticket and path to the TicketGuardService, making up to
 * three attempts, and on failure refresh the ticket and try again. init must run first, because
 * getConsumerHeaders returns null when the framework has no service.
 */
package com.bytedance.sdk.open.aweme.openticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.android.sdk.bdticketguard.ConsumerRequest;
import com.bytedance.android.sdk.bdticketguard.ILogger;
import com.bytedance.android.sdk.bdticketguard.IMonitor;
import com.bytedance.android.sdk.bdticketguard.TicketGuardFramework;
import com.bytedance.android.sdk.bdticketguard.TicketGuardInitParam;
import com.bytedance.android.sdk.bdticketguard.TicketGuardService;
import com.bytedance.sdk.open.aweme.commonbase.OpenEvent;
import com.bytedance.sdk.open.aweme.commonbase.net.OpenNetworkManager;
import com.bytedance.sdk.open.aweme.core.OpenCallback;
import com.bytedance.sdk.open.aweme.core.OpenResult;
import com.bytedance.sdk.open.aweme.core.api.OpenApiFactoryManager;
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext;
import com.bytedance.sdk.open.aweme.openticket.openmodel.AccessTicketData;
import com.bytedance.sdk.open.aweme.utils.LogUtils;
import com.bytedance.sdk.open.aweme.utils.OpenUtils;
import com.bytedance.sdk.open.aweme.utils.ThreadUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, so every caller shares the same two preference files and reads the same
 * cached tickets.
 */
public class TicketManager {
    private final static String logTag = "TicketManager";
    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly built object.
     */
    private static volatile TicketManager instance;
    private final static String clientTicketSpName = "dy_open_client_ticket_sp";
    private final static String accessTicketSpName = "dy_open_access_ticket_sp";
    /**
     * Both preference files are opened in field initialisers, so constructing the singleton needs
     * DouYinSdkContext to already hold a context.
     */
    private final SharedPreferences clientTicketPrefs =
            DouYinSdkContext.inst().getContext().getSharedPreferences(clientTicketSpName,
                    Context.MODE_PRIVATE);
    /**
     * Values here are access tickets serialised to JSON by AccessTicketSerializer, stored under
     * keys from buildAccessTicketKey.
     */
    private final SharedPreferences accessTicketPrefs =
            DouYinSdkContext.inst().getContext().getSharedPreferences(accessTicketSpName,
                    Context.MODE_PRIVATE);

    private TicketManager() {}

    /**
     * The first null check avoids locking once the instance exists. The second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static TicketManager getInstance() {
        if (instance == null) {
            synchronized (TicketManager.class) {
                if (instance == null) {
                    instance = new TicketManager();
                }
            }
        }
        return instance;
    }


    /**
     * Order matters: the API factory is registered, then TicketGuardFramework is started, and only
     * then is the header interceptor added to the network stack.
     */
    public void init(final Context context) {
        LogUtils.i(logTag, "init start");
        // 注册Ticket接口方法
        OpenApiFactoryManager.getInst().registerOpenApiFactory(new TicketApiFactory());
        // The init parameter works as an adapter: it supplies the application context, sends
        // framework logs to LogUtils.i, and turns framework events into OpenEvents.
        TicketGuardFramework.tryInit(new TicketGuardInitParam() {
            @Override
            public Context getApplicationContext() {
                return context.getApplicationContext();
            }

            @Override
            public ILogger getLogger() {
                return new ILogger() {
                    @Override
                    public void log(String tag, String content) {
                        LogUtils.i(tag, content);
                    }
                };
            }

            @Override
            public IMonitor getMonitor() {
                return new IMonitor() {
                    @Override
                    public void onEvent(String eventName, JSONObject jsonObject) {
                        // Only the event name is forwarded, and only when OpenUtils.isInternal()
                        // is true. The JSON payload passed to onEvent is not used.
                        if (OpenUtils.isInternal()) {
                            new OpenEvent.Builder(eventName).build().flush();
                        }
                    }
                };
            }
        });
        OpenNetworkManager.addInterceptor(new TicketHeaderInterceptor());
        LogUtils.i(logTag, "init end");
    }

    /**
     * 获取clientKey下的票据
     *
     * @param clientKey client key
     * @param callback  callback
     */
    public void getClientTicket(final String clientKey, final OpenCallback<String> callback) {
        // The whole lookup runs inside the submitted Runnable because freshClientTicket blocks
        // while it waits for the fetcher.
        ThreadUtils.summit(new Runnable() {
            @Override
            public void run() {
                // The wrapper lets every branch below call the callback without its own null
                // check, and it logs each failure code and message.
                final OpenCallback<String> userCallback = wrapCallback(callback);
                if (TextUtils.isEmpty(clientKey)) {
                    LogUtils.e(logTag, "clientKey is empty");
                    userCallback.onFail(40004, "clientKey is empty");
                    return;
                }
                // A missing key comes back as an empty string, which isEmpty treats the same as no
                // ticket. That case falls through to a network refresh.
                String localTicket = getLocalClientTicket(clientKey);
                if (!TextUtils.isEmpty(localTicket)) {
                    LogUtils.d(logTag, "local clientTicket is exist");
                    userCallback.onSuccess(localTicket);
                    return;
                }
                // freshClientTicket stores a successful ticket, so the next call for this client
                // key is answered from the local branch above.
                OpenResult<String> freshResult = freshClientTicket(clientKey);
                // freshClientTicket as shown always returns a result object, so this 40001 branch
                // is a guard rather than an expected path.
                if (freshResult == null) {
                    userCallback.onFail(40001,
                            "freshClientTicketV2 error");
                    return;
                }
                if (freshResult.isSuccess()) {
                    userCallback.onSuccess(freshResult.getData());
                } else {
                    userCallback.onFail(freshResult.getErrCode(), freshResult.getMsg());
                }
            }
        });
    }

    /**
     * 从本地获取client ticket
     *
     * @param clientKey client key
     * @return client ticket
     */
    public String getLocalClientTicket(String clientKey) {
        // Returns null for an empty key, but an empty string for a key that has never been saved.
        // Callers that use isEmpty treat both the same way.
        if (TextUtils.isEmpty(clientKey)) {
            LogUtils.e(logTag, "clientKey is empty");
            return null;
        }
        return clientTicketPrefs.getString(clientKey, "");
    }

    /**
     * 移除本地的client ticket
     *
     * @param clientKey client key
     */
    public void removeClientTicket(String clientKey) {
        if (TextUtils.isEmpty(clientKey)) {
            LogUtils.e(logTag, "clientKey is empty");
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a lookup
        // right after this already sees no ticket.
        clientTicketPrefs.edit().remove(clientKey).apply();
        LogUtils.i(logTag, "removeClientTicket, client_key=", clientKey);
    }

    /**
     * A null-safe decorator: a null callback turns both methods into no-ops, except that failures
     * are still logged.
     */
    private OpenCallback<String> wrapCallback(final OpenCallback<String> callback) {
        return new OpenCallback<String>() {
            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onFail(int i, String s) {
                LogUtils.e(logTag, "errCode=" + i + " msg=" + s);
                if (callback != null) {
                    callback.onFail(i, s);
                }
            }
        };
    }

    /**
     * Overwrites any earlier ticket for the same client key. There is a single entry per client
     * key.
     */
    private void saveClientTicket(String clientKey, String clientTicket) {
        clientTicketPrefs.edit().putString(clientKey, clientTicket).apply();
        LogUtils.i(logTag, "saveClientTicket,client_key=", clientKey);
    }

    /**
     * Turns the callback-based ClientTicketFetcher into a blocking call. The one-element array
     * lets the anonymous callback hand back its result, and the latch makes that write visible
     * after await returns.
     */
    public OpenResult<String> freshClientTicket(String clientKey) {
        try {
            final OpenResult<String>[] clientTicket = new OpenResult[]{null};
            CountDownLatch downLatch = new CountDownLatch(1);
            ClientTicketFetcher.INSTANCE.fetchClientTicket(clientKey, new OpenCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    clientTicket[0] = new OpenResult<>(0, "success", s);
                    downLatch.countDown();
                }

                @Override
                public void onFail(int i, String s) {
                    clientTicket[0] = new OpenResult<>(i, s);
                    downLatch.countDown();
                }
            });
            // Waits until either onSuccess or onFail counts down. If the fetcher never calls back,
            // this thread stays blocked here.
            downLatch.await();
            // Covers the case where the latch was released without a result being stored. It
            // returns the same 41002 code used for exceptions.
            if (clientTicket[0] == null) {
                return new OpenResult<>(41002,
                        "freshClientTicket exception");
            }
            // Only successful tickets are saved, so a failed refresh leaves any existing entry
            // untouched.
            if (clientTicket[0].isSuccess()) {
                saveClientTicket(clientKey, clientTicket[0].getData());
            }
            return clientTicket[0];
        } catch (Exception e) {
            LogUtils.e(logTag, e);
            return new OpenResult<>(41002, e.getMessage());
        }
    }

    /**
     * Works like getClientTicket but calls the callback directly with a null check on each branch,
     * and it also requires an open id.
     */
    public void getAccessTicket(final String clientKey, final String openId,
                                final OpenCallback<AccessTicketData> callback) {
        ThreadUtils.summit(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(clientKey)) {
                    LogUtils.e(logTag, "clientKey is empty");
                    if (callback != null) {
                        callback.onFail(40004, "clientKey is empty");
                    }
                    return;
                }
                if (TextUtils.isEmpty(openId)) {
                    LogUtils.e(logTag, "openId is empty");
                    if (callback != null) {
                        callback.onFail(40004, "openId is empty");
                    }
                    return;
                }
                AccessTicketData localAccessTicket = getLocalAccessTicket(clientKey, openId);
                // The cached ticket is served only when its text is non-empty and isExpire()
                // returns true. This is the same test getConsumerHeadersForAct applies before
                // building headers.
                if (localAccessTicket != null && !TextUtils.isEmpty(localAccessTicket.getTicket())
                        && localAccessTicket.isExpire()) {
                    LogUtils.d(logTag, "local clientTicket is exist");
                    if (callback != null) {
                        callback.onSuccess(localAccessTicket);
                    }
                    return;
                }
                // The refreshed data is passed to the callback as is. This method does not store
                // it.
                OpenResult<AccessTicketData> freshResult = freshAccessTicket(clientKey, openId);
                if (freshResult == null) {
                    if (callback != null) {
                        callback.onFail(40001,
                                "initAccessTicket error");
                    }
                    return;
                }
                if (freshResult.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(freshResult.getData());
                    }
                } else {
                    if (callback != null) {
                        callback.onFail(freshResult.getErrCode(), freshResult.getMsg());
                    }
                }
            }
        });
    }

    /**
     * The storage key comes from the ticket's own client key and open id, so saving and reading
     * back with the same pair finds the same entry.
     */
    public void saveAccessTicket(AccessTicketData accessTicketData) {
        if (accessTicketData == null) {
            LogUtils.e(logTag, "saveAccessTicket accessTicketData is null");
            return;
        }
        try {
            String key = buildAccessTicketKey(accessTicketData.getClientKey(),
                    accessTicketData.getOpenId());
            // Serialisation and write failures are caught and logged, so a failed save leaves
            // whatever was stored before.
            String ticketSpData = AccessTicketSerializer.INSTANCE.toJson(accessTicketData);
            accessTicketPrefs.edit().putString(key, ticketSpData).apply();
            LogUtils.i(logTag, "saveAccessTicket client_key=", accessTicketData.getClientKey());
        } catch (Exception e) {
            LogUtils.e(logTag, "saveAccessTicket", e);
        }
    }

    public void removeAccessTicket(String clientKey, String openId) {
        if (TextUtils.isEmpty(clientKey)) {
            LogUtils.e(logTag, "clientKey is empty");
            return;
        }
        if (TextUtils.isEmpty(openId)) {
            LogUtils.e(logTag, "openId is empty");
            return;
        }
        // The removal log below runs even if building the key or editing the preferences threw.
        try {
            String accessTicketKey = buildAccessTicketKey(clientKey, openId);
            accessTicketPrefs.edit().remove(accessTicketKey).apply();
        } catch (Exception e) {
            LogUtils.e(logTag, "removeAccessTicket", e);
        }
        LogUtils.i(logTag, "removeAccessTicket client_key=", clientKey, " open_id=", openId);
    }

    /**
     * Returns null unless a stored entry exists, parses, and has a non-empty ticket, client key
     * and open id. It does not check isExpire(); callers apply that test themselves.
     */
    public AccessTicketData getLocalAccessTicket(String clientKey, String openId) {
        if (TextUtils.isEmpty(clientKey)) {
            LogUtils.e(logTag, "clientKey is empty");
            return null;
        }
        if (TextUtils.isEmpty(openId)) {
            LogUtils.e(logTag, "openId is empty");
            return null;
        }
        String accessTicketKey = buildAccessTicketKey(clientKey, openId);
        String accessTicketSpString = accessTicketPrefs.getString(accessTicketKey, null);
        if (accessTicketSpString == null) {
            LogUtils.e(logTag, "getAccessTicket fail, ticketSpString == null. clientKey=", clientKey,
                    " openId=", openId);
            return null;
        }
        // A value that fails to parse is only logged and reported as null. It stays in the
        // preferences until removeAccessTicket clears it.
        AccessTicketData accessTicketData = AccessTicketSerializer.INSTANCE.fromJson(accessTicketSpString);
        if (accessTicketData == null) {
            LogUtils.e(logTag, "getAccessTicket fail, accessTicketData == null. clientKey=", clientKey,
                    " openId=", openId);
            return null;
        }
        if (TextUtils.isEmpty(accessTicketData.getTicket()) ||
                TextUtils.isEmpty(accessTicketData.getClientKey()) ||
                TextUtils.isEmpty(accessTicketData.getOpenId())) {
            LogUtils.e(logTag, "getAccessTicket fail. getTicket=", accessTicketData.getTicket());
            return null;
        }
        return accessTicketData;
    }

    /**
     * Makes up to tryCount calls and returns the first non-null header list. For example, with
     * tryCount 3 and a service that returns null twice and then a list, the third result is
     * returned. With tryCount 0 or less, no call is made and null is returned.
     */
    public List<Pair<String, String>> getConsumerHeaders(String ticket,
                                                         String method,
                                                         int tryCount) throws JSONException {
        // The service comes from TicketGuardFramework, so before init has started the framework
        // this may be null and the method returns null.
        TicketGuardService service = TicketGuardFramework.INSTANCE.getService();
        if (service == null) {
            LogUtils.e(logTag, "TicketGuardService is null");
            return null;
        }
        List<Pair<String, String>> headerList = null;
        for (int i = 0; i < tryCount; i++) {
            // The ticket becomes the request target and the path argument becomes the request
            // path.
            headerList = service.getConsumerHeaders(
                    new ConsumerRequest() {
                        @Override
                        public String getTarget() {
                            return ticket;
                        }

                        @Override
                        public String getPath() {
                            return method;
                        }
                    }
            );
            if (headerList != null) {
                return headerList;
            }
        }
        // The loop reaches here only when every attempt returned null, so headerList is null at
        // this point.
        LogUtils.e(logTag, "getConsumerHeaders fail");
        return headerList;
    }

    public List<Pair<String, String>> getConsumerHeadersForClientTicket(String clientKey,
                                                                        String method) throws JSONException {
        if (TextUtils.isEmpty(clientKey)) {
            LogUtils.e(logTag, "getConsumerHeaderForClientTicket clientKey is empty");
            return null;
        }
        // Reads the stored ticket directly rather than taking it as a parameter. This lets
        // getCtkHeaderWithRefresh call it again after a refresh and see the newly saved value. A
        // missing ticket is passed on as an empty string.
        return getConsumerHeaders(clientTicketPrefs.getString(clientKey, ""), method, 3);
    }

    public List<Pair<String, String>> getConsumerHeadersForAct(AccessTicketData ticketData, String method)
            throws JSONException {
        LogUtils.i(logTag, "getConsumerHeaders, ticketData=", ticketData);
        if (ticketData == null) {
            LogUtils.i(logTag, "getConsumerHeaderForAct fail. ticketData is empty");
            return null;
        }
        if (TextUtils.isEmpty(ticketData.getClientKey()) || TextUtils.isEmpty(ticketData.getOpenId())) {
            LogUtils.i(logTag, "getConsumerHeaderForAct fail. openId or clientKey is empty");
            return null;
        }
        // Headers are built only when isExpire() returns true. Any other result gives null, which
        // the refresh paths treat as a failed attempt.
        if (!ticketData.isExpire()) {
            LogUtils.i(logTag, "getConsumerHeaderForAct fail, ticket is invalid. ExpireTime=",
                    ticketData.getExpireTime(), "currentTime=", System.currentTimeMillis());
            return null;
        }
        List<Pair<String, String>> consumerHeaders = getConsumerHeaders(ticketData.getTicket(), method, 3);
        LogUtils.i(logTag, "getConsumerHeaders end. consumerHeaders=", consumerHeaders);
        return consumerHeaders;
    }


    /**
     * Reports the outcome of every client-ticket header request, including successes, which report
     * error code 0.
     */
    public OpenResult<List<Pair<String, String>>> getCtkHeaders(String clientKey, String path) {
        OpenResult<List<Pair<String, String>>> resultHeader = getCtkHeaderWithRefresh(clientKey, path);
        reportHeaderEvent(resultHeader.getErrCode(), resultHeader.getMsg(), path);
        return resultHeader;
    }

    /**
     * Unlike getCtkHeaders, this sends no event on completion. Only the failure path inside
     * getActHeaderWithRefresh reports one.
     */
    public OpenResult<List<Pair<String, String>>> getActHeaders(String clientKey, String openId,
                                                                String path) {
        return getActHeaderWithRefresh(clientKey, openId, path);
    }

    private void reportHeaderEvent(int errCode, String errMsg, String path){
        new OpenEvent.Builder("dysdk_client_ticket_header_event")
                .kv("err_code", errCode)
                .kv("err_msg", errMsg)
                .kv("path", path)
                .build().flush();
    }

    /**
     * Makes at most two attempts. The first uses the cached client ticket. The second runs after a
     * forced refresh, which saves the new ticket so that getConsumerHeadersForClientTicket reads
     * it from the preferences.
     */
    private OpenResult<List<Pair<String, String>>> getCtkHeaderWithRefresh(String clientKey,
                                                                           String path) {
        LogUtils.i(logTag, "getHeaderForCTKtWithRefresh, clientKey=", clientKey, " path=", path);
        if (TextUtils.isEmpty(clientKey)) {
            LogUtils.e(logTag, "clientKey is empty");
            return new OpenResult<>(40004, "clientKey is empty");
        }

        final String localClientTicket = clientTicketPrefs.getString(clientKey, "");
        // The cached attempt is skipped when no ticket is stored. Null headers or an exception
        // fall through to the refresh below instead of failing.
        if (!TextUtils.isEmpty(localClientTicket)) {
            try {
                List<Pair<String, String>> ticketHeader =
                        getConsumerHeadersForClientTicket(clientKey, path);
                if (ticketHeader != null) {
                    return new OpenResult<>(0, "success",
                            ticketHeader);
                }
            } catch (Exception e) {
                LogUtils.e(logTag, e);
            }
        }

        try {
            // The refresh error code and message are passed back unchanged, so callers can tell
            // fetch failures apart from header failures.
            final OpenResult<String> clientTicketResult = freshClientTicket(clientKey);
            if (!clientTicketResult.isSuccess()) {
                return new OpenResult<>(clientTicketResult.getErrCode(), clientTicketResult.getMsg());
            }
            List<Pair<String, String>> ticketHeader =
                    getConsumerHeadersForClientTicket(clientKey, path);
            if (ticketHeader != null) {
                return new OpenResult<>(0, "success", ticketHeader);
            }
        } catch (Exception e) {
            LogUtils.e(logTag, e);
        }

        // Reached when headers are still null after a successful refresh, or when the refresh path
        // threw.
        return new OpenResult<>(41002,
                "get consumer header error");
    }

    /**
     * Follows the same two-step pattern as the client-ticket path. The second attempt uses the
     * fetched data directly instead of re-reading the preferences.
     */
    private OpenResult<List<Pair<String, String>>> getActHeaderWithRefresh(String clientKey, String openId, String path) {
        LogUtils.i(logTag, "getHeaderForActWithRefresh, client_key=", clientKey, " openId=", openId, "path=", path);
        if (TextUtils.isEmpty(clientKey)) {
            LogUtils.e(logTag, "clientKey is empty");
            return new OpenResult<>(40004, "clientKey is empty");
        }
        if (TextUtils.isEmpty(openId)) {
            LogUtils.e(logTag, "openId is empty");
            return new OpenResult<>(40004, "openId is empty");
        }
        AccessTicketData ticketData = getLocalAccessTicket(clientKey, openId);
        // The cached ticket is tried only if it passes the same isExpire() test that
        // getConsumerHeadersForAct checks again.
        if (ticketData != null && ticketData.isExpire()) {
            try {
                List<Pair<String, String>> ticketHeaders = getConsumerHeadersForAct(ticketData, path);
                if (ticketHeaders != null) {
                    return new OpenResult<>(0, "success", ticketHeaders);
                }
            } catch (Exception e) {
                LogUtils.e(logTag, e);
            }
        }
        try {
            OpenResult<AccessTicketData> freshResult = freshAccessTicket(clientKey, openId);
            if (!freshResult.isSuccess()) {
                return new OpenResult<>(freshResult.getErrCode(), freshResult.getMsg());
            }

            // A refreshed ticket whose isExpire() is false still yields null headers here, and so
            // ends in the failure path below.
            List<Pair<String, String>> ticketHeaders = getConsumerHeadersForAct(freshResult.getData(), path);
            if (ticketHeaders != null) {
                return new OpenResult<>(0, "success", ticketHeaders);
            }
        } catch (Exception e) {
            LogUtils.e(logTag, e);
        }
        LogUtils.e(logTag, "get consumer header error");
        // On final failure the stored access ticket is deleted, so the next request for this pair
        // goes straight to a fetch. An empty-header event is also reported.
        removeAccessTicket(clientKey, openId);
        reportEmptyActHeaderEvent(clientKey, openId, path);
        return new OpenResult<>(41102,
                "get consumer header error");
    }

    private void reportEmptyActHeaderEvent(String clientKey, String openId, String path) {
        new OpenEvent.Builder("dysdk_access_ticket_head_empty")
                .kv("open_id", openId)
                .kv("client_key", clientKey)
                .kv("path", path)
                .build().flush();
    }

    /**
     * The blocking counterpart for access tickets: the same latch-and-array pattern as
     * freshClientTicket, but it does not save the result. Its failures use code 41102.
     */
    public OpenResult<AccessTicketData> freshAccessTicket(final String clientKey, final String openId) {
        try {
            LogUtils.d(logTag, "freshAccessTicket start");
            final OpenResult<AccessTicketData>[] result = new OpenResult[]{null};
            CountDownLatch downLatch = new CountDownLatch(1);
            AccessTicketFetcher.INSTANCE.fetchAccessTicket(clientKey, openId, new OpenCallback<AccessTicketData>() {
                @Override
                public void onSuccess(AccessTicketData accessTicketData) {
                    result[0] = new OpenResult<>(0, "success",
                            accessTicketData);
                    downLatch.countDown();
                }

                @Override
                public void onFail(int i, String s) {
                    result[0] = new OpenResult<>(i, s);
                    downLatch.countDown();
                }
            });
            // Blocks until the fetcher calls onSuccess or onFail. An interruption is caught below
            // and returned as a 41102 result.
            downLatch.await();
            if (result[0] == null) {
                return new OpenResult<>(41102,
                        "freshAccessTicket exception");
            }
            LogUtils.d(logTag, "freshAccessTicket end");
            return result[0];
        } catch (Exception e) {
            LogUtils.e(logTag, e);
            return new OpenResult<>(41102,
                    e.getMessage());
        }
    }

    /**
     * Joins the two parts with a double dash; for example, client key "ck" and open id "u1" give
     * the key "ck--u1".
     */
    private String buildAccessTicketKey(String clientKey, String openId) {
        return clientKey + "--" + openId;
    }

}
