/*
 * Runs WXH5PayActivity and WxOrderQuery against a MockWebServer that plays the https order server.
 * The setup makes a test CA and a certificate signed by it, and has the server act both as the
 * JVM's https proxy and as the TLS host behind it. It installs the CA as the JVM's only trusted
 * root. The server answers trade queries with NOTPAY. Results are read as the first "bus" log
 * line, which busEvent polls for because the query runs off the test thread.
 */
package com.eltator.twsdk.order.wxwap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WxH5PayTest {
    private MockWebServer orderServer;

    /** The order server at the code's https address, through the JVM's https proxy; it answers unpaid. */
    @Before
    public void startOrderServer() throws Exception {
        // certificateAuthority(0) makes a root that may sign only end certificates, not
        // intermediate CAs.
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        // The certificate has to name the host the client connects to, so hostname verification
        // passes for orders.example.
        HeldCertificate cert = new HeldCertificate.Builder().signedBy(root).addSubjectAlternativeName("orders.example").build();
        orderServer = new MockWebServer();
        // With tunnelProxy set to true, the server first reads plain HTTP requests such as
        // CONNECT, then switches the socket to TLS with this certificate.
        orderServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert, root.certificate()).build()
                .sslSocketFactory(), true);
        orderServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                // In tunnel mode MockWebServer checks peek() before each plain request.
                // UPGRADE_TO_SSL_AT_END ends the plain phase after the first one.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                try {
                    // The body is read from a clone so the recorded request keeps its bytes for
                    // the test to read again. The trade_state is NOTPAY only for a
                    // "unified.trade.query" request, and a body that is not JSON gets a 400.
                    JSONObject query = new JSONObject(request.getBody().clone().readUtf8());
                    return new MockResponse().setBody(new JSONObject().put("status", 0)
                            .put("trade_state", "unified.trade.query".equals(query.getString("trade_type")) ? "NOTPAY" : "?")
                            .toString());
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        orderServer.start();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load with null creates an empty store, which then holds only the test root.
        trusted.load(null, null);
        trusted.setCertificateEntry("order-server", root.certificate());
        File store = File.createTempFile("trusted", ".p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "changeit".toCharArray());
        }
        // JSSE reads these properties when it first builds its default SSLContext, so they have to
        // be set before any https call in the JVM.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Clients that honour the JVM's https proxy properties send a CONNECT to the mock server
        // for every https host, and it then serves TLS as that host.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(orderServer.getPort()));
    }

    @After
    public void stopOrderServer() throws Exception {
        orderServer.shutdown();
    }

    private static String busEvent() throws InterruptedException {
        // Polls up to 250 times 20 ms, which is 5 seconds, and returns null if no bus event
        // arrived.
        for (int i = 0; i < 250; i++) {
            List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("bus");
            if (!events.isEmpty()) {
                return events.get(0).msg;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static WebView webViewOf(WXH5PayActivity activity) throws Exception {
        // webView is a private field of the activity, so it is read through reflection.
        Field field = WXH5PayActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(activity);
    }

    @Test
    public void payPageOpensWeChatOnceAndTheReturnQueriesTheOrder() throws Exception {
        ActivityController<WXH5PayActivity> pay = Robolectric.buildActivity(WXH5PayActivity.class, new Intent()
                .putExtra("pay_url", "https://pay.example/h5").putExtra("request_order", "{\"out_trade_no\":\"42\"}")).setup();
        WebView page = webViewOf(pay.get());
        assertEquals("https://pay.example/h5", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?prepay=1");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?prepay=1");
        assertEquals("weixin://wap/pay?prepay=1", shadowOf(pay.get()).getNextStartedActivity().getDataString());
        assertNull(shadowOf(pay.get()).getNextStartedActivity());

        // Coming back from WeChat triggers the order query, and the server's NOTPAY answer maps to
        // -2.
        pay.pause().stop().restart().start().resume();
        assertEquals("pay_result_notice=-2 order not pay", busEvent());
        // The first recorded request is the proxy CONNECT. The second is the POST sent through the
        // tunnel.
        assertEquals("CONNECT", orderServer.takeRequest().getMethod());
        RecordedRequest query = orderServer.takeRequest();
        assertEquals("/sdk/query", query.getPath());
        JSONObject sent = new JSONObject(query.getBody().readUtf8());
        // out_trade_no is taken from the request_order extra, and the query names the trade type
        // the server answers for.
        assertEquals("42", sent.getString("out_trade_no"));
        assertEquals("unified.trade.query", sent.getString("trade_type"));
    }

    @Test
    public void badOrderJsonIsReported() throws Exception {
        Robolectric.buildActivity(WXH5PayActivity.class, new Intent()
                .putExtra("pay_url", "https://pay.example/h5").putExtra("request_order", "{not json")).setup();
        // Only the code prefix is compared, so the text after it is left unchecked.
        assertEquals("pay_result_notice=10000", busEvent().substring(0, "pay_result_notice=10000".length()));
    }

    @Test
    public void unreachableOrderServerIsReported() throws Exception {
        // Port 0 takes a free port, and the socket closes at the end of the block, leaving the
        // proxy port pointing at a port nothing listens on, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        // createOrder is called directly, without the activity.
        new WxOrderQuery().createOrder(new JSONObject("{\"out_trade_no\":\"42\"}"));
        assertEquals("pay_result_notice=10000", busEvent().substring(0, "pay_result_notice=10000".length()));
    }

    @Test
    public void tradeStatesMapToCodes() throws Exception {
        WxOrderQuery query = new WxOrderQuery();
        // invokePay maps the trade states as follows: SUCCESS gives 0, PAYERROR gives -1, and both
        // NOTPAY and REFUND give -2.
        query.invokePay(new JSONObject("{\"trade_state\":\"SUCCESS\"}"));
        query.invokePay(new JSONObject("{\"trade_state\":\"PAYERROR\"}"));
        query.invokePay(new JSONObject("{\"trade_state\":\"NOTPAY\"}"));
        query.invokePay(new JSONObject("{\"trade_state\":\"REFUND\"}"));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("bus");
        assertEquals("pay_result_notice=0 succeed", events.get(0).msg);
        assertEquals("pay_result_notice=-1 order query fail", events.get(1).msg);
        assertEquals("pay_result_notice=-2 order not pay", events.get(2).msg);
        assertEquals("pay_result_notice=-2 order not pay", events.get(3).msg);
    }
}
