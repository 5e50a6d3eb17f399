/*
 * Bridges Cordova JavaScript calls to a bound printer service over AIDL. initialize starts and
 * binds the service and registers a status receiver. The binder arrives later in
 * onServiceConnected, and the print paths read woyouService when they run. execute routes each
 * action name to a handler. startPrint walks a JSON array of typed items on a pool thread and
 * hands each one to a per-type method. Those methods share the globalAlign and globalBold caches,
 * so a printer setting is sent only when it changes, and results and errors go back through the
 * caller's CallbackContext.
 */
package com.sunmi.innerprinter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.sunmi.utils.BitmapUtils;
import com.sunmi.utils.ThreadPoolManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Cordova calls initialize before any execute, so the fields set there are ready when actions
 * arrive. woyouService can still be null at that point because binding finishes asynchronously.
 */
public class Printer extends CordovaPlugin {
    static final String TAG = "SunmiInnerPrinter";
    private BitmapUtils bitmapUtils;


    /**
     * Written by the connection callbacks and read by the action handlers. It is null before the
     * first connect and again after a disconnect.
     */
    private IWoyouService woyouService;
    /**
     * The same instance is registered in initialize and unregistered in onDestroy, which Android
     * requires for the unregister call to match.
     */
    private PrinterStatusReceiver printerStatusReceiver = new PrinterStatusReceiver();

    /**
     * Android calls both methods on the main thread. A binding made with BIND_AUTO_CREATE stays
     * requested after a disconnect, so onServiceConnected can run again when the service comes
     * back.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes the handlers see the service as gone, and startPrint
            // refuses new jobs until onServiceConnected runs again.
            woyouService = null;
            Log.d(TAG,"Service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy so the print methods can call the service
            // through its interface.
            woyouService = IWoyouService.Stub.asInterface(service);
            Log.d(TAG,"Service connected");
        }
    };

    /**
     * These are the broadcast actions the status receiver listens for, and initialize adds all
     * nine to its filter.
     */
    public static final String NORMAL_ACTION = "woyou.aidlservice.jiuv5.NORMAL_ACTION";
    public static final String OUT_OF_PAPER_ACTION = "woyou.aidlservice.jiuv5.OUT_OF_PAPER_ACTION";
    public static final String ERROR_ACTION = "woyou.aidlservice.jiuv5.ERROR_ACTION";
    public static final String FIRMWARE_UPDATING_ACITON = "woyou.aidlservice.jiuv5.FIRMWARE_UPDATING_ACITON";
    public static final String COVER_OPEN_ACTION = "woyou.aidlservice.jiuv5.COVER_OPEN_ACTION";
    public static final String COVER_ERROR_ACTION = "woyou.aidlservice.jiuv5.COVER_ERROR_ACTION";
    public static final String KNIFE_ERROR_1_ACTION = "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_1";
    public static final String KNIFE_ERROR_2_ACTION = "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_2";
    public static final String OVER_HEATING_ACITON = "woyou.aidlservice.jiuv5.OVER_HEATING_ACITON";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView){
        super.initialize(cordova,webView);
        // The application context outlives the activity, so the binding and the receiver are not
        // lost when a screen is recreated.
        final Context context = this.cordova.getActivity().getApplicationContext();

        // Created once per plugin instance; printImage uses it to turn decoded bytes into a
        // bitmap.
        bitmapUtils = new BitmapUtils(context);

        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // Starting the service as well as binding it keeps the service running apart from this
        // binding. bindService then delivers the binder to connService once the service is up.
        context.startService(intent);
        context.bindService(intent,connService, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(OUT_OF_PAPER_ACTION);
        filter.addAction(ERROR_ACTION);
        filter.addAction(NORMAL_ACTION);
        filter.addAction(COVER_OPEN_ACTION);
        filter.addAction(COVER_ERROR_ACTION);
        filter.addAction(KNIFE_ERROR_1_ACTION);
        filter.addAction(KNIFE_ERROR_2_ACTION);
        filter.addAction(OVER_HEATING_ACITON);
        filter.addAction(FIRMWARE_UPDATING_ACITON);
        // Only broadcasts whose action is in this filter reach the receiver.
        context.registerReceiver(printerStatusReceiver,filter);
    }

    @Override
    public void onDestroy() {
        // The binding and the receiver live on the application context, so each instance releases
        // its own when Cordova destroys it.
        final Context context = this.cordova.getActivity().getApplicationContext();
        context.unbindService(connService);
        context.unregisterReceiver(printerStatusReceiver);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each handled branch returns true. An unknown action falls through to false, which
        // Cordova reports to JavaScript as an invalid action. A missing or non-array argument
        // makes getJSONArray throw JSONException, and that exception leaves execute.
        if(action.equals("startPrint")){
            startPrint(args.getJSONArray(0),callbackContext);
            return true;
        }else if(action.equals("updatePrinterState")){
            Log.i(TAG, "execute");
            updatePrinterState(callbackContext);
            return true;
        }else if(action.equals("getPrinterSerialNo")){
            getPrinterSerialNo(callbackContext);
            return true;
        }else if(action.equals("printColumnsString")) {
            Log.i(TAG, "printColumnsString");
            // Expects three parallel arrays at positions 0 to 2: column texts, then widths, then
            // alignments.
            printColumnsString(args.getJSONArray(0), args.getJSONArray(1), args.getJSONArray(2),callbackContext);
            return true;
        }
        return false;
    }

    //开始打印
    public void startPrint(final JSONArray data, final CallbackContext callbackContext){
        // The service reference is copied once, so a disconnect during the job cannot replace it
        // partway through. The worker uses this copy for every call.
        final IWoyouService printerService = woyouService;
        // Until the service is bound there is nothing to print on, so the job is refused at once.
        if (printerService == null) {
            callbackContext.error("打印机服务未连接");
            return;
        }
        // 这里是获取传过来的JSON数据
        JSONObject[] data_json = new JSONObject[data.length()];
        // Parsing happens on the calling thread before the job is queued. An element that is not
        // an object leaves its slot null and reports an error, but the other items still print.
        for (int i = 0; i < data.length(); i++) {
            try {
                data_json[i] = data.getJSONObject(i);
            } catch (JSONException e){
                callbackContext.error("获取数据过程中出错" + e);
            }
        }
        // Printing runs on a pool thread so the remote calls don't block the thread that called
        // execute.
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                //下面这个方法是去实现获取传过来的JSON数据，再进行相应的打印操作
                for (int i = 0; i < data_json.length; i++) {
                    // A slot that failed to parse was reported above and is passed over.
                    if (data_json[i] == null) {
                        continue;
                    }
                    try {
                        // A missing "type" throws, and only this item is reported. A type that
                        // matches none of the six names is skipped without any error.
                        final String type = data_json[i].getString("type");
                        if (type.equals("Text")) {
                            printText(data_json[i], printerService, callbackContext);
                        }
                        if (type.equals("BarCode")) {
                            printBarCode(data_json[i], printerService, callbackContext);
                        }
                        if (type.equals("Image")) {
                            printImage(data_json[i], printerService, callbackContext);
                        }
                        if (type.equals("QRCode")) {
                            printQRCode(data_json[i], printerService, callbackContext);
                        }
                        if (type.equals("Line")) {
                            printLine(data_json[i], printerService, callbackContext);
                        }
                        if (type.equals("Table")) {
                            printTable(data_json[i], printerService, callbackContext);
                        }
                    } catch (JSONException e) {
                        callbackContext.error("获取数据过程中出错 run" + e);
                    }
                }
                //这个是自动在打印完后走走纸的操作
                try {
                    // Runs after the loop, so paper is fed once per job, even when every item was
                    // skipped.
                    printerService.autoOutPaper(null);
                    // Cordova delivers only a callback's first result, so a job that reported an
                    // error above stays an error.
                    callbackContext.success("");
                } catch (RemoteException e){
                    // A failed feed is only logged, so this path sends the callback neither a
                    // success nor a further error.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * These hold the last alignment and bold values sent to the printer. They are shared by every
     * item method and kept across jobs. Both start at 0, so align 0 sends nothing until some other
     * alignment has been sent. For example, three items with align 1, 1 and 0 send setAlignment(1)
     * once and then setAlignment(0).
     */
    public int globalAlign = 0;
    public int globalBold = 0;
    //文本的打印
    public void printText(JSONObject json, IWoyouService printerService, CallbackContext callbackContext){
        // text, align and lineWrap are read before any printer call. fontSize and bold are read
        // after the alignment is sent, so if one of them is missing, the new alignment is already
        // applied and cached when the error is reported.
        try {
            JSONObject params = json.getJSONObject("params");
            String text = params.getString("text");
            int align = params.getInt("align");
            int lineWrap = params.getInt("lineWrap");
            if (globalAlign != align) {
                printerService.setAlignment(align, null);
                globalAlign = align;
            }

            int fontSize = params.getInt("fontSize");
            int bold = params.getInt("bold");
            if (globalBold != bold){
                // bold 1 maps to style 1, and every other value maps to style 2, so 0 and 5 both
                // give style 2. The cache stores the raw value, so a change from 0 to 5 sends
                // style 2 again.
                int style = bold == 1 ? 1 : 2;
                printerService.setPrinterStyle(1002, style);
                globalBold = bold;
            }
            // 24 is the size printTable restores as standard, so it uses plain printText. Any
            // other value, such as 30, goes through printTextWithFont with that size.
            if (fontSize != 24){
                printerService.printTextWithFont(text, null, fontSize, null);
            }else {
                printerService.printText(text, null);
            }
            // lineWrap is the number of lines fed after the content; 0 feeds none.
            if (lineWrap != 0){
                printerService.lineWrap(lineWrap, null);
            }

        }catch (JSONException e) {
            Log.i(TAG, "printText JSONException " + e);
            callbackContext.error("打印文字 获取数据过程中出错" + e);
        }catch (RemoteException e) {
            Log.i(TAG, "printText RemoteException " + e);
            callbackContext.error("打印文字 只能\u2f64于指定机型" + e);
        }
    }
    //条码的打印
    public void printBarCode(JSONObject json, IWoyouService printerService, CallbackContext callbackContext){
        // Same alignment handling as printText. symbology and textPosition are passed to the
        // service as plain integers without any range check.
        try {
            JSONObject params = json.getJSONObject("params");
            String text = params.getString("text");
            int align = params.getInt("align");
            int lineWrap = params.getInt("lineWrap");
            if (globalAlign != align) {
                printerService.setAlignment(align, null);
                globalAlign = align;
            }
            int symbology = params.getInt("symbology");
            int width = params.getInt("width");
            int height = params.getInt("height");
            int textposition = params.getInt("textPosition");
            // The service takes height before width, the opposite of the order in which they are
            // read above.
            printerService.printBarCode(text, symbology, height, width, textposition, null);
            if (lineWrap != 0){
                printerService.lineWrap(lineWrap, null);
            }
        }catch (JSONException e) {
            Log.i(TAG, "printBarCode JSONException " + e);
            callbackContext.error("打印条形码 获取数据过程中出错" + e);
        }catch (RemoteException e) {
            Log.i(TAG, "printBarCode RemoteException " + e);
            callbackContext.error("打印条形码 只能\u2f64于指定机型" + e);
        }
    }

    //图片的打印
    public void printImage(JSONObject json, IWoyouService printerService, CallbackContext callbackContext){
        // The image arrives as base64 under "base64". It is decoded here and then turned into a
        // bitmap of the requested width and height before printing.
        try {
            JSONObject params = json.getJSONObject("params");
            String text = params.getString("text");
            int align = params.getInt("align");
            int lineWrap = params.getInt("lineWrap");
            if (globalAlign != align) {
                printerService.setAlignment(align, null);
                globalAlign = align;
            }

            int width = params.getInt("width");
            int height = params.getInt("height");

            String base64 = params.getString("base64");
            byte[] bt = Base64.decode(base64, Base64.DEFAULT);
            Bitmap resultBitmap = bitmapUtils.decodeBitmap(bt, width, height);
            // The bitmap is printed under the alignment sent or cached just above.
            printerService.printBitmap(resultBitmap, null);
            if (lineWrap != 0){
                printerService.lineWrap(lineWrap, null);
            }
        }catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: the base64 string is not valid base64 or not an image.
            Log.i(TAG, "printImage JSONException " + e);
            callbackContext.error("打印图像 获取数据过程中出错" + e);
        }catch (RemoteException e) {
            Log.i(TAG, "printImage RemoteException " + e);
            callbackContext.error("打印图像 只能\u2f64于指定机型" + e);
        }
    }

    //二维码打印
    public void printQRCode(JSONObject json, IWoyouService printerService, CallbackContext callbackContext){
        // Alignment goes through the shared cache before the code is printed, so it also applies
        // to later items that use the same align value.
        try {
            JSONObject params = json.getJSONObject("params");
            String text = params.getString("text");
            int align = params.getInt("align");
            int lineWrap = params.getInt("lineWrap");
            if (globalAlign != align) {
                printerService.setAlignment(align, null);
                globalAlign = align;
            }

            int modulesize = params.getInt("modulesize");
            int errorlevel = params.getInt("errorlevel");

            // modulesize and errorlevel are passed on exactly as read.
            printerService.printQRCode(text, modulesize, errorlevel, null);
            if (lineWrap != 0){
                printerService.lineWrap(lineWrap, null);
            }
        }catch (JSONException e) {
            Log.i(TAG, "printQRCode RemoteException " + e);
            callbackContext.error("打印二维码 打印机方法出错" + e);
        }catch (RemoteException e) {
            Log.i(TAG, "printBarCode RemoteException " + e);
            callbackContext.error("打印二维码 只能\u2f64于指定机型" + e);
        }
    }

    //直线打印
    public void printLine(JSONObject json, IWoyouService printerService, CallbackContext callbackContext){
        // Prints its text as an ordinary line with the shared alignment and bold handling. It
        // always uses the default printText path and never sets a font size.
        try {
            JSONObject params = json.getJSONObject("params");
            String text = params.getString("text");
            int align = params.getInt("align");
            int lineWrap = params.getInt("lineWrap");
            if (globalAlign != align) {
                printerService.setAlignment(align, null);
                globalAlign = align;
            }

            int bold = params.getInt("bold");
            if (globalBold != bold){
                int style = bold == 1 ? 1 : 2;
                printerService.setPrinterStyle(1002, style);
                globalBold = bold;
            }
            printerService.printText(text, null);
        }catch (JSONException e) {
            Log.i(TAG, "printLine JSONException " + e);
            callbackContext.error("打印线 获取数据过程中出错" + e);
        }catch (RemoteException e) {
            Log.i(TAG, "printLine RemoteException " + e);
            callbackContext.error("打印线 只能\u2f64于指定机型" + e);
        }
    }

    //查询打印机状态
    public void updatePrinterState(CallbackContext callbackContext) {
        // The service's integer status is the success value. Any exception, including one raised
        // while no service is bound, becomes an error carrying that exception's message.
        try {
            Log.i(TAG, "updatePrinterState");
            callbackContext.success(updatePrinterState());
        } catch (Exception e) {
            Log.i(TAG, "updatePrinterState: " + e);
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * The field is read at call time, so the result depends on whether the service is connected at
     * that moment.
     */
    private int updatePrinterState() throws RemoteException {
        IWoyouService printerService = woyouService;
        Log.i(TAG, "printerService: " + printerService);
        return printerService.updatePrinterState();
    }

    /**
     * Works like updatePrinterState: success carries the serial string, and any exception becomes
     * an error with its message.
     */
    public void getPrinterSerialNo(CallbackContext callbackContext){
        try {
            Log.i(TAG, "getPrinterSerialNo");
            callbackContext.success(getPrinterSerialNo());
        }catch (Exception e){
            Log.i(TAG, "getPrinterSerialNo: " + e);
            callbackContext.error(e.getMessage());
        }
    }

    private String getPrinterSerialNo() throws RemoteException{
        // Reads the field directly rather than through a local copy.
        return woyouService.getPrinterSerialNo();
    }
    //表格的打印
    public void printTable(JSONObject json, IWoyouService printerService, CallbackContext callbackContext){
        // Builds three parallel arrays from "text", "align" and "width". A bad element gets a
        // fallback instead of failing the table: "-" for text, 0 for align and 1 for width. For
        // example, width [2, "x", 1] becomes {2, 1, 1}. A missing array or another missing key
        // still throws and reports the whole item.
        try {
            JSONObject params = json.getJSONObject("params");
            JSONArray arrayText = params.getJSONArray("text");
            String[] text = new String[arrayText.length()];
            for (int i = 0; i < arrayText.length(); i++) {
                try {
                    text[i] = arrayText.getString(i);
                } catch (JSONException e) {
                    text[i] = "-";
                    Log.i(TAG, "ERROR TEXT: " + e.getMessage());
                }
            }

            JSONArray arrayAlign = params.getJSONArray("align");
            int[] align = new int[arrayAlign.length()];
            for (int i = 0; i < arrayAlign.length(); i++) {
                try {
                    align[i] = arrayAlign.getInt(i);
                } catch (JSONException e) {
                    align[i] = 0;
                    Log.i(TAG, "ERROR ALIGN: " + e.getMessage());
                }
            }

            JSONArray arrayWidth = params.getJSONArray("width");
            int[] width = new int[arrayWidth.length()];
            for (int i = 0; i < arrayWidth.length(); i++) {
                try {
                    width[i] = arrayWidth.getInt(i);
                } catch (JSONException e) {
                    width[i] = 1;
                    Log.i(TAG, "ERROR WIDTH: " + e.getMessage());
                }
            }

            int lineWrap = params.getInt("lineWrap");

            int bold = params.getInt("bold");
            // Same bold mapping and cache as printText, so a table can change the bold state seen
            // by the items after it.
            if (globalBold != bold){
                int style = bold == 1 ? 1 : 2;
                printerService.setPrinterStyle(1002, style);
                globalBold = bold;
            }
            int fontSize = params.getInt("fontSize");
            // The size is set only for these columns and then restored to 24, so the items after
            // the table print at the standard size.
            printerService.setFontSize(fontSize, null);
            printerService.printColumnsString(text, width, align, null);
            printerService.setFontSize(24, null);//返回标准字号
            if (lineWrap != 0){
                printerService.lineWrap(lineWrap, null);
            }
        }catch (JSONException e) {
            Log.i(TAG, "printText JSONException " + e);
            callbackContext.error("打印表格 获取数据过程中出错" + e);
        }catch (RemoteException e) {
            Log.i(TAG, "printText RemoteException " + e);
            callbackContext.error("打印表格 问题" + e);
        }
    }

    /**
     * Prints columns outside startPrint. The arrays are parsed with the same fallbacks as
     * printTable, and the outcome comes from the service's callback rather than an immediate
     * success.
     */
    public void printColumnsString(final JSONArray arrayText, final JSONArray arrayWidth, final JSONArray arrayAlign, final CallbackContext callbackContext){
        // Copied before the task is queued. If no service is bound the copy is null, the call in
        // run throws, and the catch turns that into an error.
        final IWoyouService printerService = woyouService;
        final String[] text = new String[arrayText.length()];
        for (int i = 0; i < arrayText.length(); i++) {
            try {
                text[i] = arrayText.getString(i);
                Log.i(TAG, "printColumnsString" + text[i]);
            } catch (JSONException e) {
                text[i] = "-";
                Log.i(TAG, "ERROR TEXT: " + e.getMessage());
            }
        }

        final int[] width = new int[arrayWidth.length()];
        for (int i = 0; i < arrayWidth.length(); i++) {
            try {
                width[i] = arrayWidth.getInt(i);
            } catch (JSONException e) {
                width[i] = 1;
                Log.i(TAG, "ERROR WIDTH: " + e.getMessage());
            }
        }

        final int[] align = new int[arrayAlign.length()];
        for (int i = 0; i < arrayAlign.length(); i++) {
            try {
                align[i] = arrayAlign.getInt(i);
            } catch (JSONException e) {
                align[i] = 0;
                Log.i(TAG, "ERROR ALIGN: " + e.getMessage());
            }
        }

        // Runs on the shared pool, like startPrint, so the remote call stays off the calling
        // thread.
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    printerService.printColumnsString(text, width, align, new ICallback.Stub() {
                        @Override
                        public void onRunResult(boolean isSuccess) {
                            // A false result gives an error whose message is the text "false".
                            if (isSuccess) {
                                callbackContext.success("");
                            } else {
                                callbackContext.error("" + isSuccess);
                            }
                        }

                        @Override
                        public void onReturnString(String result) {
                            // Whichever of onRunResult, onReturnString or onRaiseException answers
                            // first decides what JavaScript sees.
                            callbackContext.success(result);
                        }

                        @Override
                        public void onRaiseException(int code, String msg) {
                            callbackContext.error(msg);
                        }

                        // Print results are ignored here, so only the other three callbacks reach
                        // JavaScript.
                        @Override
                        public void onPrintResult(int code, String msg)
                                throws RemoteException {
                        }
                    });
                } catch (Exception e) {
                    // Catches both a RemoteException from the call and any failure before the
                    // service answers, then reports it as an error with its message.
                    e.printStackTrace();
                    Log.i(TAG, "ERROR: " + e.getMessage());
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

}
