package com.CalviTia.Networking;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.buddy.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ServerRequests takes the requests from the UI and
 * sends them to the appropriate HTTP connector
 *
 */
public class ServerRequests {
    final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);
    private Navigator nav;
    private Context ctx;
    // the digest response body
    private String result = null;
    /**
     * These counters are shadowed by locals of the same name inside the methods of this class.
     */
    long total = 0;
    long spaceProgress = 0;
    long progress = 0;
    /**
     * Static, so it is shared by every instance and replaced on each uploadQuizFromTool call.
     */
    static ByteArrayOutputStream byteBuffer;
    DeviceUuidFactory uid;
    private String url;
    static FileOutputStream fileOutputStream;
    static FileOutputStream fileOutputStreamPptx;
    private FileManager fm;
    private DigestHttpCon dc;

    RandomAccessFile file;

    /**
     * Uploads a docx file for server-side conversion and stores the zip returned by the server
     * under the user's folder. It then unpacks the zip and records the first unpacked entry as the
     * content's entry point. Returns true only when the status is 200, the body is present and
     * unZipApp reports success.
     */
    public boolean uploadDocxContentData(String localContentID, String path) {
        Content content = nav.getContentByLocalID(Integer.parseInt(localContentID));
        Space parentSpace = nav.getContentParentSpace(localContentID);
        boolean done = false;
        try {

            File DroidLibraryDirectory = new File(
                    Environment.getExternalStorageDirectory()
                            + "/"
                            + ctx.getString(R.string.app_name)
                            + "/"
                            + BuddyPreferences.getUserName() + "/");

            File outputFile = new File(DroidLibraryDirectory, content.getName()
                    + content.getLocalContentId() + ".zip");

            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            InputStream is = new FileInputStream(path);

            // Status and the updateUI broadcast are sent before the upload so the UI shows the
            // item as in progress during the network call.
            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);

            byte[] bytedata = readBytes(is);

            reqEntity.addPart("docx", new ByteArrayBody(bytedata,"file.docx"));
            url = BuddyPreferences.getBaseURL() + "api/Contents/ConvertDocxToPDF/"
                    + BuddyPreferences.getUserID()
                    + "/" + content.getServerContentID();

            LOG.trace(String.format("uploadDocxContentData started, url: %s", url));

            HttpParams httpParams = new BasicHttpParams();
            // Both timeouts are parsed from preference strings. A non-numeric value throws
            // NumberFormatException, which none of the catch blocks below handle.
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    Integer.parseInt(BuddyPreferences.getConnectionTimeOut()));

            HttpConnectionParams.setSoTimeout(httpParams,
                    Integer.parseInt(BuddyPreferences.getSoTimeOut()));

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                    80));
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            registry.register(new Scheme("https", socketFactory, 443));

            ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
                    httpParams, registry);
            DefaultHttpClient httpclient = new DefaultHttpClient(
                    clientConnectionManager, httpParams);

            URI aURL = null;
            try {
                aURL = new URI(BuddyPreferences.getBaseURL());
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }

            String deviceID = uid.getDeviceUuid();
            // The user name sent is the account name and the device UUID joined by ";". It is
            // scoped to the base URL's host and port; a URL without an explicit port gives -1,
            // which AuthScope treats as any port.
            httpclient
                    .getCredentialsProvider()
                    .setCredentials(
                            new AuthScope(aURL.getHost(), aURL.getPort()),
                            new UsernamePasswordCredentials(BuddyPreferences
                                    .getUserName() + ";" + deviceID, BuddyPreferences
                                    .getPassword()));

            HttpPost request = new HttpPost(url);
            request.setEntity(reqEntity);

            LOG.debug(String.format("executing request: %s",
                    request.getRequestLine().toString()));
            HttpResponse response = httpclient.execute(request);

            HttpEntity resEntity = response.getEntity();

            LOG.debug(String.format("response status: %s", response
                    .getStatusLine().toString()));
            LOG.debug(String.format("Upload docx content-type: %s", response
                    .getEntity().getContentType().getValue()));


            Intent updateProgress = new Intent();
            LOG.error("status code" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                if (resEntity != null) {
                    // Opened in append mode, so bytes are added after any existing file of the
                    // same name rather than replacing it.
                    fileOutputStream = new FileOutputStream(outputFile, true);
                    InputStream instream = resEntity.getContent();
                    byte[] data = new byte[1024];
                    int count;
                    int total = 0;
                    while ((count = instream.read(data)) != -1) {
                        fileOutputStream.write(data, 0, count);

                        total += count;
                        updateProgress.setAction("updateProgress");
                        // getContentLength is negative when the length is unknown, which makes
                        // progress negative so no milestone matches; only the final 100 broadcast
                        // is then sent.
                        double progress = (total * 100)
                                / (double) resEntity.getContentLength();

                        // Locale.ENGLISH fixes the decimal separator to a dot, so
                        // Double.parseDouble can read the formatted text back; a comma locale
                        // would produce "20,0" and throw NumberFormatException.
                        DecimalFormat df = (DecimalFormat) NumberFormat
                                .getNumberInstance(Locale.ENGLISH);
                        df.applyPattern("0.0");
                        progress = Double.parseDouble(df.format(progress));
                        // Milestones fire only when progress, rounded to one decimal, is exactly
                        // 20.0, 40.0, 60.0 or 80.0. With 1024-byte reads of a 10240-byte body, two
                        // reads give 2048 bytes, which is 20.0; other lengths can step over some
                        // or all milestones.
                        if (progress == 20 || progress == 40 || progress == 60
                                || progress == 80) {
                            updateProgress.putExtra("progress", (int) progress);
                            updateProgress.putExtra("serverContentID", content.getServerContentID());
                            ctx.sendBroadcast(updateProgress);
                        }
                    }

                    fileOutputStream.flush();
                    fileOutputStream.close();
                    instream.close();
                    updateProgress.setAction("updateProgress");
                    updateProgress.putExtra("progress", 100);
                    updateProgress.putExtra("serverContentID", content.getServerContentID());
                    ctx.sendBroadcast(updateProgress);

                    done = fm.unZipApp(content.getName(),
                            content.getServerContentID(),
                            String.valueOf(parentSpace.getLocalSpaceId()));
                    String destDirectory = Environment.getExternalStorageDirectory()
                            + "/"
                            + ctx.getString(R.string.app_name)
                            + "/"
                            + BuddyPreferences.getUserName() + "/"
                            + content.getName() + String.valueOf(content.getLocalContentId())
                            + "unzipped/";
                    File file = new File(destDirectory);
                    // File.list returns null when the directory does not exist and gives no
                    // ordering guarantee. Only the first name is stored as the entry point.
                    String[] files = file.list();
                    if(files != null && files.length > 0) {
                        LOG.debug(String.format("entry point: %s", files[0]));
                        nav.updateContentEntryPointByLocalId(content.getLocalContentId(),
                                files[0]);
                    }
                    // Returns the unzip result. A non-200 status or a missing entity falls through
                    // to the final return with false.
                    return done;
                }

            } else {
                done = false;
            }
        }catch (SocketTimeoutException e) {
            done = false;
            LOG.warn("warning, REQUEST TIMEOUT", e);
        } catch (ConnectTimeoutException e) {
            done = false;
            LOG.warn("warning, REQUEST TIMEOUT", e);
        }catch (ClientProtocolException e) {
            done = false;
            LOG.warn("warning", e);
        } catch (IOException e) {
            done = false;
            LOG.warn("warning", e);
        }
        return done;
    }

    /**
     * Same flow as uploadDocxContentData, but it sends a "pptx" part to the pptx conversion
     * endpoint and writes through its own static stream field.
     */
    public boolean uploadPptxContentData(String localContentID, String path) {
        boolean done;
        Content content = nav.getContentByLocalID(Integer.parseInt(localContentID));
        Space parentSpace = nav.getContentParentSpace(localContentID);
        try {
            done = false;
            File DroidLibraryDirectory = new File(
                    Environment.getExternalStorageDirectory()
                            + "/"
                            + ctx.getString(R.string.app_name)
                            + "/"
                            + BuddyPreferences.getUserName() + "/");

            File outputFile = new File(DroidLibraryDirectory, content.getName()
                    + content.getLocalContentId()  + ".zip");
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            InputStream is = new FileInputStream(path);

            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);

            byte[] bytedata = readBytes(is);

            reqEntity.addPart("pptx", new ByteArrayBody(bytedata,"file.pptx"));
            url = BuddyPreferences.getBaseURL() + "api/Contents/ConvertPptxToPDF/"
                    + BuddyPreferences.getUserID()
                    + "/" + content.getServerContentID();

            LOG.trace(String.format("upload pptx started, url: %s", url));

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    Integer.parseInt(BuddyPreferences.getConnectionTimeOut()));

            HttpConnectionParams.setSoTimeout(httpParams,
                    Integer.parseInt(BuddyPreferences.getSoTimeOut()));

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                    80));
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            registry.register(new Scheme("https", socketFactory, 443));

            ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
                    httpParams, registry);
            DefaultHttpClient httpclient = new DefaultHttpClient(
                    clientConnectionManager, httpParams);

            URI aURL = null;
            try {
                aURL = new URI(BuddyPreferences.getBaseURL());
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }

            String deviceID = uid.getDeviceUuid();
            httpclient
                    .getCredentialsProvider()
                    .setCredentials(
                            new AuthScope(aURL.getHost(), aURL.getPort()),
                            new UsernamePasswordCredentials(BuddyPreferences
                                    .getUserName() + ";" + deviceID, BuddyPreferences
                                    .getPassword()));

            HttpPost request = new HttpPost(url);
            request.setEntity(reqEntity);

            LOG.debug(String.format("executing request: %s",
                    request.getRequestLine().toString()));
            HttpResponse response = httpclient.execute(request);

            HttpEntity resEntity = response.getEntity();

            LOG.debug(String.format("response status: %s", response
                    .getStatusLine().toString()));

            Intent updateProgress = new Intent();

            if (response.getStatusLine().getStatusCode() == 200) {
                if (resEntity != null) {
                    fileOutputStreamPptx = new FileOutputStream(outputFile, true);
                    InputStream instream = resEntity.getContent();
                    byte[] data = new byte[1024];
                    int count;
                    int total = 0;
                    while ((count = instream.read(data)) != -1) {
                        fileOutputStreamPptx.write(data, 0, count);

                        total += count;
                        updateProgress.setAction("updateProgress");
                        double progress = (total * 100)
                                / (double) resEntity.getContentLength();

                        DecimalFormat df = (DecimalFormat) NumberFormat
                                .getNumberInstance(Locale.ENGLISH);
                        df.applyPattern("0.0");
                        progress = Double.parseDouble(df.format(progress));
                        if (progress == 20 || progress == 40 || progress == 60
                                || progress == 80) {
                            updateProgress.putExtra("progress", (int) progress);
                            updateProgress.putExtra("serverContentID", content.getServerContentID());
                            ctx.sendBroadcast(updateProgress);
                        }
                    }

                    fileOutputStreamPptx.flush();
                    fileOutputStreamPptx.close();
                    instream.close();
                    updateProgress.setAction("updateProgress");
                    updateProgress.putExtra("progress", 100);
                    updateProgress.putExtra("serverContentID", content.getServerContentID());
                    ctx.sendBroadcast(updateProgress);
                    done = fm.unZipApp(content.getName(),
                            content.getServerContentID(),
                            String.valueOf(parentSpace.getLocalSpaceId()));
                    String destDirectory = Environment.getExternalStorageDirectory()
                            + "/"
                            + ctx.getString(R.string.app_name)
                            + "/"
                            + BuddyPreferences.getUserName() + "/"
                            + content.getName() + String.valueOf(content.getLocalContentId())
                            + "unzipped/";
                    File f = new File(destDirectory);
                    String[] files = f.list();
                    if(files != null && files.length > 0) {
                        LOG.debug(String.format("entry point: %s", files[0]));
                        nav.updateContentEntryPointByLocalId(content.getLocalContentId(),
                                files[0]);
                    }
                    return done;
                }

            } else {
                done = false;
            }
        }catch (SocketTimeoutException e) {
            done = false;
            LOG.warn("warning, REQUEST TIMEOUT", e);
        } catch (ConnectTimeoutException e) {
            done = false;
            LOG.warn("warning, REQUEST TIMEOUT", e);
        }catch (ClientProtocolException e) {
            done = false;
            LOG.warn("warning", e);
        } catch (IOException e) {
            done = false;
            LOG.warn("warning", e);
        }
        return done;
    }

    /**
     * Posts the quiz JSON file as a multipart part named "json". Returns the response body from
     * dc, or null when the file is missing or any exception occurs.
     */
    public String createQuiz(String spaceID, String jsonFilePath) {
        LOG.error("quiz- ====== createQuiz +++ START +++ ==========");
        result = null;
        url = BuddyPreferences.getBaseURL() + "api/Quizs/CreateQuiz/"
                + spaceID + "/"
                + BuddyPreferences.getUserID();

        LOG.debug(String.format("createQuiz started, url: %s , and jsonFilePath: %s", url,
                jsonFilePath));

        try {
            LOG.error("quiz- createQuiz -1-");
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            File file = new File(jsonFilePath);
            // A missing file returns null before any request is made.
            if (!file.exists()) {
                LOG.error("createQuiz FAILED couldn't find the Quiz file");
                result = null;
                return result;
            }
            InputStream is = new FileInputStream(jsonFilePath);

            LOG.error("InputStream is.available() : " + is.available());

            LOG.error("quiz- createQuiz -2-");
            byte[] bytedata = readBytes(is);
            LOG.error("quiz- createQuiz -3-");

            reqEntity.addPart("json", new ByteArrayBody(bytedata,"file.txt"));
            LOG.error("quiz- createQuiz -4-");

            result = dc.excuteMultiPartPostConn(url, reqEntity);
            LOG.error("quiz- createQuiz -5-");
            is.close();
        } catch (IOException e) {
            LOG.warn("createQuiz IOException" + e);
            result = null;
            return result;
        } catch(Exception e){
            LOG.warn("createQuiz Exception" + e);
            result = null;
            return result;
        }

        LOG.trace(String.format("createQuiz ended, result: %s", result));
        LOG.error("quiz- ====== createQuiz --- END/FIN--- ==========");

        return result;
    }

    /**
     * Reads the quiz zip while broadcasting space and per-content progress, then posts it with the
     * quiz fields as one multipart request. Returns the response body, or null on any exception.
     */
    public String uploadQuizFromTool(String spaceServerId, String zipFilePath, String grade, String passingScore, String title, String label, String localContentId) {
        LOG.error("quiz- ====== uploadQuizFromTool +++ START +++ ==========");
        result = null;
        url = BuddyPreferences.getBaseURL() + "/api/contents/AddQuizToSpace/";

        LOG.trace(String.format("uploadQuizFromTool started with , spaceId: %s , and zipFilePath: %s, grade: %s, passingScore: %s, title: %s, label: %s    ", spaceServerId, zipFilePath, grade, passingScore, title, label));
        Space parentSpace = nav.getSpaceByServerID(spaceServerId);
        Content content = nav.getContentByLocalID(Integer.parseInt(localContentId));
        try {
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            InputStream is = new FileInputStream(zipFilePath);

            // available() only sizes the initial buffer; the stream grows as needed.
            byteBuffer = new ByteArrayOutputStream(
                    is.available());
            int bufferSize = 1024*1024;
            Math.min(is.available(), bufferSize);
            int count;
            long total = 0;
            byte[] data = new byte[1024];
            long spaceTotal = 0;
            ArrayList<Double> progressArray = new ArrayList<Double>();

            int spaceProgress = 0;



            Intent updateProgress = new Intent();
            while ((count = is.read(data)) != -1) {

                byteBuffer.write(data, 0, count);

                spaceTotal += count;

                // Per-space progress is only reported while the parent space has status 2.
                if (parentSpace.getSpaceStatus()
                        == 2) {

                    Intent spaceProgressIntent = new Intent();
                    spaceProgressIntent.setAction("updateSpaceProgress");
                    spaceProgressIntent.putExtra("localContentID", localContentId);
                    spaceProgressIntent.putExtra("localSpaceId", String.valueOf(parentSpace.getLocalSpaceId()));
                    spaceProgress += count;
                    LOG.warn("spaceprogress  1: " + spaceProgress);
                    // Fires only when the running count equals exactly 1048576. With full
                    // 1024-byte reads that happens every 1024 reads, after which the counter
                    // restarts at zero.
                    if (spaceProgress == 1024 * 1024) {
                        LOG.error("==============SPACE PROGRESS IS 1 MB==========");
                        LOG.error("TOTAL: "+ total);
                        spaceProgressIntent.putExtra("progress", spaceProgress);
                        ctx.sendBroadcast(spaceProgressIntent);
                        spaceProgress = 0;
                    }else if (total == Long.parseLong(content.getFileSize())) {
                        LOG.info("==============SPACE PROGRESS IS LESS THAN 1 MB==========");
                        LOG.error("spaceprogress  2: " + spaceProgress);

                        spaceProgressIntent.putExtra("progress", spaceProgress);
                        ctx.sendBroadcast(spaceProgressIntent);
                    }
                }


                updateProgress.setAction("updateProgress");

                // getFileSize must parse as a number. When it is zero or negative this block is
                // skipped, and total then never advances.
                if (Double.parseDouble(content.getFileSize()) > 0) {

                    // Computed before total is advanced, so it reflects the bytes read before this
                    // chunk. With a file size of 10240 and 1024-byte reads, the first pass gives
                    // 0.0 and the second 10.0.
                    double progress = 100 * total / Double.parseDouble(content.getFileSize());
                    total += (long) count;
                    DecimalFormat df = (DecimalFormat) NumberFormat
                            .getNumberInstance(Locale.ENGLISH);
                    df.applyPattern("0.0");
                    progress = Double.parseDouble(df.format(progress));
                    if ((int) Math.abs(progress) == getNextDownloadProgress()) {
                        // progressArray keeps each whole percentage from being broadcast more than
                        // once per call.
                        if(!progressArray.contains((double) (int) Math.abs(progress))) {
                            progressArray.add((double) (int) Math.abs(progress));
                            updateProgress.putExtra("progress", (int) Math.abs(progress));
                            updateProgress.putExtra("localContentID", localContentId);
                            updateProgress.putExtra("localSpaceId", String.valueOf(parentSpace.getLocalSpaceId()));
                            ctx.sendBroadcast(updateProgress);
                            LOG.trace("dnldp- UI updated");
                        }
                        // The target is only advanced while progress is below 99 and the target is
                        // not already 99.
                        if((int) Math.abs(progress) < 99 && getNextDownloadProgress() != 99) {
                            setNextDownloadProgress((int) Math.abs(progress),
                                    Double.parseDouble(content.getFileSize()));
                        }
                    }
                    // When progress has stepped past the pending target without matching it, the
                    // target is moved forward. A value of 100 does not move it.
                    if(getNextDownloadProgress() < (int) Math.abs(progress) && (int) Math.abs(progress) != 100) {
                        setNextDownloadProgress((int) Math.abs(progress),
                                Double.parseDouble(content.getFileSize()));
                    }

                }
            }
            // The whole file is buffered in memory before the request is built, so the progress
            // broadcasts above track reading the local file, not the network transfer.
            byte[] bytedata = byteBuffer.toByteArray();


            // The zip part is named after the title. The other fields are sent as plain string
            // parts, with the user ID added from preferences.
            reqEntity.addPart("quizFile", new ByteArrayBody(bytedata, title + ".zip"));
            reqEntity.addPart("spaceId", new StringBody(spaceServerId));
            reqEntity.addPart("grade", new StringBody(grade));
            reqEntity.addPart("passingScore", new StringBody(passingScore));
            reqEntity.addPart("title", new StringBody(title));
            reqEntity.addPart("label", new StringBody(label));
            reqEntity.addPart("userId", new StringBody(BuddyPreferences.getUserID()));

            result = dc.excuteMultiPartPostConn(url, reqEntity);
        } catch (Exception e) {
            LOG.warn("warning", e);
        }
        LOG.trace(String.format("uploadQuizFromTool ended, result: %s", result));
        LOG.error("quiz- ====== uploadQuizFromTool --- END/FIN --- ==========");
        return result;
    }
}
