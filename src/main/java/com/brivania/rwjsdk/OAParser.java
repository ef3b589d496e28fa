/*
 * Builds XML requests for a remote API from login data and queued operation fragments, posts them
 * over HTTP, and turns the XML response into entity objects handed to a listener. The constructor
 * checks the login data and prepares the authentication prefix. Callers then queue fragments with
 * queueCustomRequest, or with initWriteRecord followed by
 * queueWriteRequestWithActionAndAttributes, set the requesting operation and call a
 * DispatchRequestQueue method. Dispatch wraps the prefix and queue in one request element, parses
 * the response, reports failing status codes through the listener, and creates an entity class
 * named after each successful tag by reflection. Write statuses and failed logins are collected in
 * _lastResults, and an invalid-session error under password login can make dispatch resend the
 * same queue.
 */
package com.brivania.rwjsdk;

import android.util.Log;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.db.UserIdMismatchException;
import com.brivania.java.android.keychain.OAKeyChainException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OAParser {

    /**
     * Pairs the status attribute of one operation tag with an entity parsed later, which
     * ProcessEntity stores on the most recent holder. As a non-static inner class it can only be
     * created through an OAParser instance.
     */
    public class ResultHolder {
        public String status;
        public Entity entity;
    }

    /**
     * Joined with a response tag name to load an entity class, so a "Paymenttype" tag resolves to
     * com.brivania.rwjsdk.Paymenttype.
     */
    public static final String sdk_namespace = "com.brivania.rwjsdk.";

    /**
     * TAG used to log debug information for the class
     */
    public static final String TAG = "OpenAir Java SDK";

    /**
     * getIncomingOperation returns only the nine values whose names appear as response tags. The
     * others serve as the caller-set requesting operation, where oaReadList and oaDeleteList make
     * ProcessEntity load the Register class.
     */
    public enum oaAction {
        oaUndefined,
        oaAdd,
        oaModify,
        oaDelete,
        oaSubmit,
        oaApprove,
        oaReject,
        oaAuth,
        oaRemoteAuth,
        oaResponse,
        oaConflict,
        oaRead,
        oaWhoami,
        oaReadWaiting,
        oaTime,
        oaReadList,
        oaDeleteList

    }

    /**
     * Fragments for the next dispatch. It is emptied after a completed dispatch, an HTTP error or
     * a stopping command error, but kept when a connection or parse exception is caught, so a
     * later dispatch resends it.
     */
    private String _currentRequest = "";
    /**
     * XML declaration, the unclosed request start tag and the login element; dispatch appends the
     * queue and the closing tag.
     */
    private String _authReq = "";
    /**
     * Placed in the type attribute of write fragments; while it is empty,
     * queueWriteRequestWithActionAndAttributes drops its input.
     */
    private String _writeRecordName = "";

    /**
     * Passed unchanged to every listener callback, so handlers know which caller operation
     * produced an item or error.
     */
    private oaAction _nRequestingOperation = oaAction.oaUndefined;
    /**
     * Last operation tag seen in the response; itemParsed receives it for the entities that
     * follow.
     */
    private oaAction _nAction;

    /**
     * Request a new dispatch of the request queue.
     */
    private boolean _RetryDispatchRequestQueue = false;

    /**
     * LOGIN_METHOD_COUNT has no case in constructAuthRequest and makes it throw
     * InvalidParameterException.
     */
    public enum LoginMethod {
        LOGIN_PASSWORD,
        LOGIN_SSO,
        LOGIN_SSO_REMOTE_AUTH,
        LOGIN_NO_AUTH,

        /**
         * last value, always at the end of the enum list
         */
        LOGIN_METHOD_COUNT
    }

    /**
     * Values inserted into the request XML. All except api_key, server and sessionId are escaped
     * on construction, so a password "a<b" is stored as "a&lt;b".
     */
    public static class OAParserLoginData {

        protected String client;
        protected String version;
        protected String namespace;
        protected String api_key;
        protected String accountID;
        protected String userID;
        protected String server;
        protected String password;
        protected String ssoUrl;
        protected String sessionId;
        protected LoginMethod loginMethod;

        /**
         * A null argument for any escaped field throws NullPointerException from String.replace
         * inside EscapeXML.
         */
        public OAParserLoginData(String _client, String _version, String _namespace, String _api_key, String _accountID,
                                 String _userID, String _server, String _password, String _ssoUrl, String _sessionId, LoginMethod _loginMethod) {
            client = EscapeXML(_client);
            version = EscapeXML(_version);
            namespace = EscapeXML(_namespace);
            api_key = _api_key;
            accountID = EscapeXML(_accountID);
            userID = EscapeXML(_userID);
            server = _server;
            password = EscapeXML(_password);
            ssoUrl = EscapeXML(_ssoUrl);
            sessionId = _sessionId;
            loginMethod = _loginMethod;
        }

        /**
         * Takes company, user, server, password, SSO URL and session id from AppSettings; client,
         * namespace and key are fixed strings.
         */
        public OAParserLoginData(LoginMethod loginMethod) {
            this("OpenAir Android",
                    OpenAirApplication.getAppVersionName(),
                    "default",
                    "YOUR_API_KEY",
                    AppSettings.getInstance().get_company(),
                    AppSettings.getInstance().get_userID(),
                    AppSettings.getInstance().get_server(),
                    AppSettings.getInstance().get_password(),
                    AppSettings.getInstance().get_ssoUrl(),
                    AppSettings.getInstance().get_oaSessionId(),
                    loginMethod);
        }
    }
    
    // Basic login data used for the parser
    protected OAParserLoginData _loginData = null;

    /**
     * Only two checks are made: a password login needs a non-empty password and an SSO login a
     * non-empty session id. _loginData must be assigned before constructAuthRequest, which reads
     * namespace, key and credentials from it.
     */
    public OAParser(final OAParserLoginData data) throws OAParserException {
        if ((data.loginMethod == LoginMethod.LOGIN_PASSWORD) && ((data.password == null) || (data.password.length() <= 0)))
            throw new OAParserException(OAParserException.EX_PASSWORD_NOT_SET);
        else if ((data.loginMethod == LoginMethod.LOGIN_SSO) && ((data.sessionId == null) || (data.sessionId.length() <= 0)))
            throw new OAParserException(OAParserException.EX_OA_SESSION_ID_NOT_SET);

        _loginData = data;
        _authReq = constructAuthRequest(data.loginMethod);
    }

    /**
     * Creates an OAParser with login data constructed directly from the application settings on the device.
     *
     * @throws OAParserException
     */
    public OAParser() throws OAParserException {
        // Chooses SSO when the settings mark an SSO login, otherwise password; remote auth and
        // no-auth need the constructor that takes a method.
        this(new OAParserLoginData(AppSettings.getInstance().is_ssoLogin() ?
                LoginMethod.LOGIN_SSO :
                LoginMethod.LOGIN_PASSWORD));
    }

    /**
     * Creates an OAParser with login data constructed directly from the application settings on the device.
     * The login method is given as parameter to the function.
     *
     * @param loginMethod login method to be used for the authentication procedure
     * @throws OAParserException
     */
    public OAParser(OAParser.LoginMethod loginMethod) throws OAParserException {
        this(new OAParserLoginData(loginMethod));
    }

    /**
     * Returns header plus login element without the closing request tag. For SSO with session id
     * "abc" it ends in "<Auth><Login><uid>abc</uid></Login></Auth>".
     */
    private String constructAuthRequest(OAParser.LoginMethod loginMethod) {
        final String request = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>"
                + "<request API_version=\"1.0\" client=\"RW Android\" client_ver=\""
                + OpenAirApplication.getAppVersionName()
                + "\" namespace=\"" + _loginData.namespace + "\" key=\""
                + _loginData.api_key + "\">";
        String auth = "";

        switch (loginMethod) {
            case LOGIN_PASSWORD:
                // Reads the session id from AppSettings, not _loginData. A non-empty stored id
                // replaces company, user and password, which are sent as a persistent login only
                // when no id is stored.
                if (AppSettings.getInstance().get_oaSessionId().equals(""))
                    auth = "<Auth login_type='persistent'><Login>" +
                            String.format("<company>%s</company>" +
                                    "<user>%s</user>" +
                                    "<password>%s</password>", _loginData.accountID, _loginData.userID,
                                    _loginData.password) +
                            "</Login></Auth>";
                else
                    auth = "<Auth><Login>" +
                            String.format("<session_id>%s</session_id>",
                                    AppSettings.getInstance().get_oaSessionId()) +
                            "</Login></Auth>";
                break;

            case LOGIN_SSO:
                auth = "<Auth><Login>" +
                        String.format("<uid>%s</uid>", _loginData.sessionId) +
                        "</Login></Auth>";
                break;

            case LOGIN_SSO_REMOTE_AUTH:
                auth = "<RemoteAuth login_method='sso'><Login>" +
                        String.format("<company>%s</company>" +
                                "<user>%s</user>", _loginData.accountID, _loginData.userID) +
                        "</Login></RemoteAuth>";
                break;

            // Only the header is sent; with an empty queue dispatch returns false for this method,
            // as only remote auth may send the header alone.
            case LOGIN_NO_AUTH:
                auth = "";
                break;
            // Reached only by LOGIN_METHOD_COUNT.
            default:
                throw new InvalidParameterException("Unexpected login method type: " + loginMethod.toString());
        }

        return request + auth;
    }

    /**
     * Appends raw XML without escaping; fragments are sent in call order.
     */
    public void queueCustomRequest(String req) {
        _currentRequest += req;
    }

    /**
     * Any other tag, including entity tags, yields oaUndefined and is treated as data by the
     * dispatch loop.
     */
    private oaAction getIncomingOperation(String opcode) {
        if (opcode.equals("Auth"))
            return oaAction.oaAuth;
        if (opcode.equals("Read"))
            return oaAction.oaRead;
        if (opcode.equals("Add"))
            return oaAction.oaAdd;
        if (opcode.equals("Modify"))
            return oaAction.oaModify;
        if (opcode.equals("Delete"))
            return oaAction.oaDelete;
        if (opcode.equals("Submit"))
            return oaAction.oaSubmit;
        if (opcode.equals("Approve"))
            return oaAction.oaApprove;
        if (opcode.equals("Reject"))
            return oaAction.oaReject;
        if (opcode.equals("RemoteAuth"))
            return oaAction.oaRemoteAuth;
        return oaAction.oaUndefined;
    }


    /**
     * Clears results and dispatches with true in both branches; the flag only decides whether a
     * DAO connection is opened first. The finally block commits even when dispatch throws, for
     * example an OAKeyChainException.
     */
    public boolean DispatchRequestQueueWithDao(boolean updateIntoDatabase) {

        //clean last results
        _lastResults.clear();

        boolean ret = false;
        if (updateIntoDatabase) {
            try {
                DaoManager.getInstance().startConnection();

                ret = DispatchRequestQueue(true);
            } finally {
                DaoManager.getInstance().commitDao();
            }
        } else
            ret = DispatchRequestQueue(true);
        return ret;
    }

    /**
     * Clears results first; calling the boolean overload directly does not, so results of several
     * dispatches accumulate.
     */
    public boolean DispatchRequestQueue() {

        //clean last results
        _lastResults.clear();

        return DispatchRequestQueue(true);
    }

    /**
     * Returns true only when every round parses the whole response without a stopping error. Most
     * false results have been reported to the listener, but an empty queue, a non-200 reply or
     * status 601 on Submit, Approve or Reject return false silently. The do-while resends the
     * whole request while processCommandError sets the retry flag.
     */
    public boolean DispatchRequestQueue(boolean updateIntoDatabase) {
        do {

            // Reset every round, so only an error in this round's response can start another.
            _RetryDispatchRequestQueue = false;

            // Remote auth may send just the header; other methods with an empty queue return false
            // without contacting the server.
            if (_loginData.loginMethod == LoginMethod.LOGIN_SSO_REMOTE_AUTH) {
                // request with no parameters is possible in single remote api
            } else if (_currentRequest == null || _currentRequest.length() <= 0)
                return false;

            // Rebuilt every round, so each round uses the session id stored in settings at that
            // time.
            if (_loginData.loginMethod == LoginMethod.LOGIN_PASSWORD)
                _authReq = constructAuthRequest(OAParser.LoginMethod.LOGIN_PASSWORD);

            _loginData.server = _loginData.server.trim().toLowerCase();
            if (!(_loginData.server.startsWith("https") || _loginData.server.startsWith("http"))) {
                _loginData.server = "https://" + _loginData.server;
            }
            final String serverUrl = _loginData.server + "/api.pl";

            HttpURLConnection conn = null;
            try {

                final URL url = new URL(serverUrl);
                // Send data
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml");
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                // Only the connect timeout is set; a connect taking over 60 seconds raises
                // SocketTimeoutException, handled below.
                conn.setConnectTimeout(60000);

                String req = _authReq + _currentRequest + "</request>";

                DataOutputStream wr = new DataOutputStream ( conn.getOutputStream());
                // Encoded as UTF-8 to match the declaration in the auth prefix.
                wr.write(req.getBytes("utf-8"));
                wr.flush();
                wr.close();

                int rcode = conn.getResponseCode();
                // A non-200 reply empties the queue and returns false without calling the
                // listener.
                if (rcode != HttpURLConnection.HTTP_OK) {
                    _currentRequest = "";
                    return false; // Unable to connect
                }

                InputStream is = conn.getInputStream();
                String encoding = conn.getHeaderField("Content-Encoding");
                // Only gzip bodies are unwrapped; any other Content-Encoding is passed to the
                // parser as is.
                if (encoding != null && encoding.equalsIgnoreCase("gzip"))
                    is = new GZIPInputStream(is);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                // A null encoding lets the pull parser detect it from the XML declaration.
                xpp.setInput(is, null);

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Reset for every event, so tags that are neither response nor operations keep
                    // "0" and reach ProcessEntity.
                    String status = "0";

                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        Log.d(TAG, "Document start");
                    } else if (eventType == XmlPullParser.START_TAG
                            && xpp.getName().equals("response")) {
                        Log.d(TAG, xpp.getName());
                        // The first attribute of the response element is the overall status; a
                        // non-zero value is checked as an Auth error.
                        if (xpp.getAttributeCount() > 0) {
                            status = xpp.getAttributeValue(0);
                            if (!status.equals("0")) {
                                // Stops unless the status is tolerated or a retry was requested;
                                // break leaves the event loop, after which the do-while resends or
                                // dispatch returns true.
                                if (!processCommandError(oaAction.oaAuth, status) && !_RetryDispatchRequestQueue) {
                                    _currentRequest = "";
                                    return false;
                                }
                                break;
                            }
                        }
                    } else if (eventType == XmlPullParser.START_TAG) {
                        String opcode = xpp.getName();

                        oaAction nAction = getIncomingOperation(opcode);

                        if (nAction != oaAction.oaUndefined) {
                            // Only attribute 0 is read, taken as the status.
                            status = xpp.getAttributeValue(0);

                            ResultHolder resultHolder = new ResultHolder();
                            resultHolder.status = status;

                            // results are kept until the next DispatchRequestQueue() clears them
                            if (nAction == oaAction.oaAdd
                                    || nAction == oaAction.oaSubmit
                                    || nAction == oaAction.oaApprove
                                    || nAction == oaAction.oaReject
                                    || nAction == oaAction.oaDelete) {
                                _lastResults.add(resultHolder); // keep the status for the submit/approve/reject
                            }
                            else if (nAction == oaAction.oaAuth) {
                                // keep the status of a failed login
                                if (Integer.parseInt(status) == LOGIN_FAILURE) {
                                    _lastResults.add(resultHolder);
                                }
                            }

                            _nAction = nAction;
                        }

                        if (!status.equals("0")) {
                            // On false without retry, the queue is cleared and dispatch fails;
                            // with retry, the loop is left so the do-while resends.
                            if (!processCommandError(nAction, status)) {
                                if (!_RetryDispatchRequestQueue) {
                                    _currentRequest = "";
                                    return false; // let's exit immediately when there's an error
                                } else {
                                    break; // let's go outside of the loop
                                }
                            } else {
                                // Tolerated error: the operation tag itself skips ProcessEntity
                                // and parsing moves on.
                                eventType = xpp.next(); // let's try to enter the loop again
                                continue;
                            }
                        } else {
                            Log.d(TAG, opcode + ": success!");
                            // Every start tag with status "0", including operation tags such as
                            // "Read" and nested data tags, goes to ProcessEntity, which loads a
                            // class by that name.
                            if (opcode != null && opcode.length() > 0) {
                                // ProcessEntity has already told the listener; the queue is not
                                // cleared on this path.
                                if (!ProcessEntity(xpp, opcode, updateIntoDatabase))
                                    return false;
                            }
                        }
                    } else if (eventType != XmlPullParser.END_TAG)
                        Log.d(TAG, "Unknown event");

                    eventType = xpp.next();
                } // event loop
            } catch (MalformedURLException e) {
                // These handlers report with a null action and code 0 and keep the queue.
                String errorMsg =
                        "Invalid URL "
                                + _loginData.server
                                + ", please check the settings and/or contact Oracle support department. Exception: "
                                + e.getMessage();
                _listener.handleError(errorMsg, null, _nRequestingOperation, 0);
                return false;
            } catch (SocketTimeoutException e) {
                String errorMsg = "Unable to connect to OpenAir server at "
                        + _loginData.server + ", please check the settings and/or contact Oracle support department. Exception: " + e.getMessage();
                _listener.handleError(errorMsg, null, _nRequestingOperation, 0);
                return false;
            } catch (IOException e) {
                String errorMsg = "Unable to connect to OpenAir server at "
                        + _loginData.server + ", please check the settings and/or contact Oracle support department. Exception: " + e.getMessage();
                _listener.handleError(errorMsg, null, _nRequestingOperation, 0);
                return false;
            } catch (XmlPullParserException e) {
                String errorMsg = "Error parsing response. Please contact Oracle department. Exception: " + e.getMessage();
                _listener.handleError(errorMsg, null, _nRequestingOperation, 0);
                return false;
            } catch (OAKeyChainException e) {
                // just forward exception to the caller
                throw e;
            } catch (Exception e) {
                // Also catches runtime errors such as NumberFormatException from status parsing.
                String errorMsg = "Unknown error. Please contact Oracle support department.";
                _listener.handleError(errorMsg, null, _nRequestingOperation, 0);
                return false;
            } finally {
                // Runs every round, retries included.
                if (conn != null)
                    conn.disconnect();
            }
        } while (_RetryDispatchRequestQueue);

        // Reached only when all rounds finish without an early return.
        _currentRequest = "";

        return true;
    }

    /**
     * "&" must be replaced first, or the "&" in entities added later would be escaped again:
     * "a<b&c" becomes "a&lt;b&amp;c". Null input throws NullPointerException.
     */
    public static String EscapeXML(String strXMLBuffer) {
        strXMLBuffer = strXMLBuffer.replace("&", "&amp;");
        strXMLBuffer = strXMLBuffer.replace("\"", "&quot;");
        strXMLBuffer = strXMLBuffer.replace("'", "&apos;");
        strXMLBuffer = strXMLBuffer.replace(">", "&gt;");
        strXMLBuffer = strXMLBuffer.replace("<", "&lt;");
        return strXMLBuffer;
    }

    protected Listener _listener;

    /**
     * Must be set before dispatch: every error and parsed item goes through it with no null check.
     */
    public void setListener(Listener listener) {
        _listener = listener;
    }

    private boolean processCommandError(OAParser.oaAction nAction, String status) {

        /**
         * Return TRUE if the current state machine procedure needs to continue, meaning there was no error. Otherwise, it returns FALSE.
         */
        switch (nAction) {
            // Cases fall through. Add or Modify with 888 report a date-range message and continue;
            // Add, Modify, Delete or Read with 601 continue silently; Reject, Submit or Approve
            // with 601 stop without a message; any other status of these actions reaches the Auth
            // handling below.
            case oaAdd:
            case oaModify:
                if (Integer.parseInt(status) == TIMEENTRY_OUTSIDE_ASSIGNMENT_DATE_RANGE) {
                    String errorMsg = AppSettings.getTerm("Timeentry")
                            + " is outside of the required " + AppSettings.getTerm("project_task_assign") + " date range.";
                    _listener.handleError(errorMsg, nAction, _nRequestingOperation, Integer.parseInt(status));
                    break;
                }
            case oaDelete:
            case oaRead:
                if (Integer.parseInt(status) == OAParser.LOOKUP_ERROR)
                    break;
            case oaReject:
            case oaSubmit:
            case oaApprove:
                if (Integer.parseInt(status) == OAParser.LOOKUP_ERROR)
                    return (false);
            case oaAuth:
            case oaRemoteAuth:
                // Bounds are exclusive: 1150 continues silently, 1100 and 1200 go on to the
                // message switch.
                if (Integer.parseInt(status) > 1100 && Integer.parseInt(status) < 1200)
                    return (true);
                String errorMsg;
                // Each status except 1001 to 1003 is reported to the listener and returns false.
                switch (Integer.parseInt(status)) {
                    case NAMESPACE_MISMATCH:
                        errorMsg = "The namespace and key do not match. Please contact your account administrator.";
                        break;
                    case LOGIN_FAILURE_ACCESS:
                        errorMsg = "Access is not enabled. Please contact your account administrator to enable this functionality.";
                        break;
                    case LOGIN_ACCT_LOCKED:
                        errorMsg = "This account is locked. Please contact your account administrator.";
                        break;
                    case LOGIN_INVALID_UID:
                        errorMsg = "The session is invalid or expired. Please try to login again.";
                        if (oaAction.oaRemoteAuth == nAction && AppSettings.getInstance().is_ssoLogin()) {
                            errorMsg = "The OpenAir Service Provider initiated Single Sign-On (SSO) must be enabled to use SSO in this application. Please contact your OpenAir administrator or Oracle support department.";
                        }
                        // The only code that can request a resend, and only when settings mark a
                        // password login; the message is still reported.
                        if (AppSettings.getInstance().is_passwordLogin())
                            _RetryDispatchRequestQueue = true;
                        break;
                    case LOGIN_FAILURE_RETRY:
                        errorMsg = String.format(
                                "Unable to connect. Is %s the correct login method for the user %s? Please update the application settings and try to login again.",
                                AppSettings.getInstance().is_ssoLogin() ? "single sign-on" : "password",
                                AppSettings.getInstance().get_userID());

                        break;
                    case LOGIN_FAILURE:
                        errorMsg = "Login failed. Please check your login settings.";
                        break;
                    case INVALID_VERSION:
                        errorMsg = "Your version of the application is blocked.";
                        break;
                    case SUBMIT_INVALID_STATE:
                    case SUBMIT_ERRORS:
                    case SUBMIT_WARNINGS:
                        return true;
                    // Codes without a case, such as 421 or 805, get a generic message with the
                    // numeric code.
                    default:
                        errorMsg = "Please contact Oracle support department.\nError code: " + status;
                        break;
                }
                _listener.handleError(errorMsg, nAction, _nRequestingOperation, Integer.parseInt(status));
                return false;
            // Actions without a case, such as oaResponse, continue.
            default:
                break;
        }
        return true;
    }


    /**
     * Returns TRUE on success. Otherwise, it returns FALSE if an error occurs.
     */
    private boolean ProcessEntity(XmlPullParser xpp, String opcode, boolean updateIntoDatabase) {
        // try to get the object type according to the tag name
        try {
            // List reads and deletes use Register when Register.isValidList accepts the tag;
            // otherwise the class named after the tag is loaded.
            Class<?> cls;

            if ((getRequestingOperation() == oaAction.oaReadList
                    || getRequestingOperation() == oaAction.oaDeleteList)
                    && Register.isValidList(opcode))
                cls = Class.forName(sdk_namespace + "Register");
            else
                cls = Class.forName(sdk_namespace + opcode);

            // Each entity class needs a constructor taking (XmlPullParser, OAParser); without one,
            // the NoSuchMethodException is only logged and true is returned.
            Constructor<?> constructor = cls.getDeclaredConstructor(XmlPullParser.class, OAParser.class);
            Entity ent = (Entity) constructor.newInstance(xpp, this);
            // The entity goes to the newest holder, even if that holder belongs to an earlier
            // operation tag.
            if(_lastResults.size() > 0){
                _lastResults.get(_lastResults.size()-1).entity = ent;
            }
            Log.d(TAG, ent.toString());

            _listener.itemParsed(ent, _nAction, _nRequestingOperation, updateIntoDatabase);
        } catch (ClassNotFoundException e) {
            // Unknown tags and inaccessible classes are only logged; the tag is skipped and
            // parsing continues.
            Log.d(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.d(TAG, e.getMessage());
        } catch (InstantiationException e) {
            Log.d(TAG, e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.d(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the entity constructor arrive wrapped; the cause is
            // reported and parsing stops.
            Log.e(TAG, String.valueOf(e.getCause()));
            _listener.handleError(String.valueOf(e.getCause()), null, _nRequestingOperation, 0);
            return false;
        } catch (OAKeyChainException e) {
            Log.d(TAG, e.getMessage());
            // just forward exception to the caller
            throw e;
        } catch (UserIdMismatchException e) {
            // Reported as an Auth failure with USER_ID_MISMATCH and undefined requesting
            // operation.
            _listener.handleError(e.getMessage(), oaAction.oaAuth, oaAction.oaUndefined, OAParser.USER_ID_MISMATCH);
            Log.e(TAG, e.getMessage());
            return false;
        } catch (Exception e) {
            _listener.handleError(e.getMessage(), null, _nRequestingOperation, 0);
            Log.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    public void initWriteRecord(String write_record_name) {
        // Has to be set to a non-empty name before write fragments are queued.
        _writeRecordName = write_record_name;
    }

    public void queueWriteRequestWithActionAndAttributes(
            String action, String recordAttributes, String _recordBody) {
        if (_writeRecordName.length() == 0)
            return;

        // With action "Add", record "Task", attributes "a=\"1\"" and body "<x/>" this yields "<Add
        // type=\"Task\" a=\"1\" ><x/></Add>"; nothing is escaped.
        String request = String.format(
                "<%s type=\"%s\" %s >%s%s</%s>", action,
                _writeRecordName, recordAttributes,
                _recordBody, "", action);
        _currentRequest += request;
    }

    /**
     * The login status
     */

    public static final int LOGIN_ACCT_LOCKED = 416;
    public static final int LOGIN_FAILURE_ACCESS = 413;
    public static final int LOGIN_FAILURE = 401;
    public static final int LOGIN_INVALID_UID = 418;
    public static final int LOGIN_INVALID_SSO_REQ = 421;
    public static final int LOGIN_FAILURE_RETRY = 419;
    public static final int NAMESPACE_MISMATCH = 505;
    public static final int INVALID_VERSION = 7;
    /**
     * Not compared with server statuses here; ProcessEntity passes it to the listener on a
     * UserIdMismatchException.
     */
    public static final int USER_ID_MISMATCH = 18;

    /**
     * Read Error
     */
    public static final int LOOKUP_ERROR = 601;

    /**
     * Delete Error
     */
    public static final int REF_NUM_IN_USE = 805;
    public static final int ENVELOPE_DELETED = 817;
    public static final int ENVELOPE_NOT_OPEN = 820;
    public static final int TIMESHEET_NOT_OPEN = 821;

    /**
     * Submit errors
     */
    public static final int SUBMIT_INVALID_STATE = 1001;
    public static final int SUBMIT_ERRORS = 1002;
    public static final int SUBMIT_WARNINGS = 1003;

    /**
     * Handled only for Add and Modify, which get a date-range message but keep parsing.
     */
    public static final int TIMEENTRY_OUTSIDE_ASSIGNMENT_DATE_RANGE = 888;

    /**
     * Filled during dispatch; cleared only by the no-argument and DAO dispatch methods.
     */
    protected ArrayList<ResultHolder> _lastResults = new ArrayList<ResultHolder>();

    /**
     * Returns the field itself, so later dispatches change the list the caller holds.
     */
    public ArrayList<ResultHolder> getLastResults() {
        return _lastResults;
    }

    /**
     * Null when no results exist; otherwise the most recently added holder.
     */
    public ResultHolder getLastResult() {
        if(_lastResults == null || _lastResults.size() == 0)
            return null;
        return _lastResults.get(_lastResults.size() - 1);
    }

    /**
     * Must be set before dispatch: ProcessEntity reads it to pick Register for list operations,
     * and every callback receives it.
     */
    public void setRequestingOperation(oaAction action) {
        _nRequestingOperation = action;
    }

    public oaAction getRequestingOperation() {
        return _nRequestingOperation;
    }
}
