/*
 * Sends each app action to the app's server, or to the geocoding service, and hands the parsed
 * reply to a caller-supplied listener. Every endpoint URL is built from string resources once,
 * when the class loads. Each public method picks one endpoint, one request body and the class the
 * reply is parsed into, then passes them to request, requestWithoutToast or requestGoogle. Those
 * three helpers check for a connection, show the caller's progress dialog and start an
 * asynchronous task. getAvatarUrl only builds an image URL and makes no network call.
 */
package com.ic.web;

import android.app.ProgressDialog;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.ic.R;
import com.ic.objects.In;
import com.ic.objects.InAuth;
import com.ic.objects.InEditUserInfo;
import com.ic.objects.InFreindInviteSocial;
import com.ic.objects.InFriendAccept;
import com.ic.objects.InFriendInvite;
import com.ic.objects.InFriendInviteMessage;
import com.ic.objects.InGeo;
import com.ic.objects.InLogin;
import com.ic.objects.InMediaDelete;
import com.ic.objects.InMediaGet;
import com.ic.objects.InMediaMyFriend;
import com.ic.objects.InMediaMyRequest;
import com.ic.objects.InMediaSend;
import com.ic.objects.InMessageList;
import com.ic.objects.InMessageSend;
import com.ic.objects.InRequestAccept;
import com.ic.objects.InRequestCompleted;
import com.ic.objects.InRequestGet;
import com.ic.objects.InRequestNearest;
import com.ic.objects.InRequestReport;
import com.ic.objects.InRequestReportReq;
import com.ic.objects.InRequestResponse;
import com.ic.objects.InRequestSend;
import com.ic.objects.InResponseGet;
import com.ic.objects.InSettingsSet;
import com.ic.objects.InUserGet;
import com.ic.objects.InUserHistory;
import com.ic.objects.InUserNearCounter;
import com.ic.objects.InUserNearest;
import com.ic.objects.Out;
import com.ic.objects.OutFriendList;
import com.ic.objects.OutFriendMessage;
import com.ic.objects.OutGoogle;
import com.ic.objects.OutMediaGet;
import com.ic.objects.OutMediaMy;
import com.ic.objects.OutMediaMyFolders;
import com.ic.objects.OutMediaMyFriend;
import com.ic.objects.OutMediaMyRequest;
import com.ic.objects.OutMessageList;
import com.ic.objects.OutPlacesAddress;
import com.ic.objects.OutPlacesDetails;
import com.ic.objects.OutRequestAccept;
import com.ic.objects.OutRequestCompleted;
import com.ic.objects.OutRequestMy;
import com.ic.objects.OutRequestNearest;
import com.ic.objects.OutRequestResponse;
import com.ic.objects.OutRequestSend;
import com.ic.objects.OutResponseGet;
import com.ic.objects.OutResponseList;
import com.ic.objects.OutSettingsGet;
import com.ic.objects.OutT;
import com.ic.objects.OutUserHistory;
import com.ic.objects.OutUserNearest;
import com.ic.objects.RequestFullInfo;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;

public class Requester {
    /**
     * These constants are computed once, during class initialization, so resource values changed
     * later are not picked up. Each endpoint is SERVER_URL followed directly by its own path
     * resource, with no separator added. Any slash between host and path must therefore be present
     * in one of the two resource strings.
     */
    private static final String SERVER_URL = AppUtil.getStringRes(R.string.url_server);
    private static final String USER_LOGIN = SERVER_URL + AppUtil.getStringRes(R.string.url_user_login);
    private static final String USER_AUTH = SERVER_URL + AppUtil.getStringRes(R.string.url_user_auth);
    private static final String USER_GEO = SERVER_URL + AppUtil.getStringRes(R.string.url_user_geo);
    private static final String USER_SET = SERVER_URL + AppUtil.getStringRes(R.string.url_user_set);
    private static final String USER_GET = SERVER_URL + AppUtil.getStringRes(R.string.url_user_get);
    private static final String USER_NEAREST = SERVER_URL + AppUtil.getStringRes(R.string.url_user_nearest);
    private static final String USER_HISTORY = SERVER_URL + AppUtil.getStringRes(R.string.url_user_history);
    private static final String REQUEST_GET = SERVER_URL + AppUtil.getStringRes(R.string.url_request_get);
    private static final String REQUEST_MY = SERVER_URL + AppUtil.getStringRes(R.string.url_request_my);
    private static final String REQUEST_NEAREST = SERVER_URL + AppUtil.getStringRes(R.string.url_request_nearest);
    private static final String REQUEST_SEND = SERVER_URL + AppUtil.getStringRes(R.string.url_request_send);
    private static final String REQUEST_ACCEPT = SERVER_URL + AppUtil.getStringRes(R.string.url_request_accept);
    private static final String REQUEST_RESPONSE = SERVER_URL + AppUtil.getStringRes(R.string.url_request_response);
    private static final String REQUEST_REPORT = SERVER_URL + AppUtil.getStringRes(R.string.url_request_report);
    private static final String REQUEST_REPORT_REQ = SERVER_URL + AppUtil.getStringRes(R.string.url_request_report_req);
    private static final String REQUEST_COMPLETED = SERVER_URL + AppUtil.getStringRes(R.string.url_request_completed);
    private static final String RESPONSE_LIST = SERVER_URL + AppUtil.getStringRes(R.string.url_response_list);
    private static final String RESPONSE_GET = SERVER_URL + AppUtil.getStringRes(R.string.url_response_get);
    private static final String MEDIA_MY = SERVER_URL + AppUtil.getStringRes(R.string.url_media_my);
    private static final String MEDIA_GET = SERVER_URL + AppUtil.getStringRes(R.string.url_media_get);
    private static final String MEDIA_SEND = SERVER_URL + AppUtil.getStringRes(R.string.url_media_send);
    private static final String MEDIA_DELETE = SERVER_URL + AppUtil.getStringRes(R.string.url_media_delete);
    private static final String MEDIA_MY_FOLDERS = SERVER_URL + AppUtil.getStringRes(R.string.url_media_my_folders);
    private static final String MEDIA_MY_REQUEST = SERVER_URL + AppUtil.getStringRes(R.string.url_media_my_request);
    private static final String MEDIA_MY_FRIEND = SERVER_URL + AppUtil.getStringRes(R.string.url_media_my_friend);
    private static final String MESSAGE_SEND = SERVER_URL + AppUtil.getStringRes(R.string.url_message_send);
    private static final String MESSAGE_LIST = SERVER_URL + AppUtil.getStringRes(R.string.url_message_list);
    private static final String FRIEND_INVITE = SERVER_URL + AppUtil.getStringRes(R.string.url_friend_invite);
    private static final String FRIEND_INVITE_MESSAGE = SERVER_URL + AppUtil.getStringRes(R.string.url_friend_invite_message);
    private static final String FRIEND_INVITE_SOCIAL = SERVER_URL + AppUtil.getStringRes(R.string.url_friend_invite_social);
    private static final String FRIEND_ACCEPT = SERVER_URL + AppUtil.getStringRes(R.string.url_friend_accept);
    private static final String FRIEND_LIST = SERVER_URL + AppUtil.getStringRes(R.string.url_friend_list);
    private static final String SETTINGS_GET = SERVER_URL + AppUtil.getStringRes(R.string.url_settings_get);
    private static final String SETTINGS_SET = SERVER_URL + AppUtil.getStringRes(R.string.url_settings_set);

    /**
     * The resolved base URL and key resources become part of the format string, so they must not
     * contain a % character. The %s is the only format slot and is filled with the encoded address
     * in getPlaceDetails. sensor=true is fixed for every call, and the key is appended after it.
     */
    private static final String PLACES_DETAILS_URL_FORMAT =
            AppUtil.getStringRes(R.string.url_geocoding_base) + "?address=%s&sensor=true&key=" +
                    AppUtil.getStringRes(R.string.gcm_api_key);

    /**
     * Shared path for app-server calls that should tell the user when they are offline. The
     * listener's type parameter is only bounded by Out. Which concrete type the parsed reply has
     * depends on responseClass, and each public method keeps the two in step.
     */
    private static void request(final String url, final Object requestData, 
            final Class<? extends Out> responseClass, ProgressDialog progressDialog,
            final Web.RequestTaskCompleteListener<? extends Out> listener) {

        // When there is no connection, a toast is shown and the method returns before any task
        // exists. No request is sent, the dialog is not shown, and the listener is never called.
        // Callers must not wait on the listener to undo UI state in this case.
        if (!AppUtil.hasInternetConnection()) {
            AppUtil.showLongToast(R.string.no_internet_connection);
            return;
        }
        // The dialog is shown before the task starts, so it is visible while the request runs. The
        // dialog is also passed to the task, which receives it together with the listener. Several
        // callers below pass null here when no dialog is wanted.
        AppUtil.showProgressDialog(progressDialog);
        // The task is created and started in one step and its handle is not kept. Nothing in this
        // class can cancel a request or tell a finished request from one still running.
        new Web.RequestTask<>(url, requestData, responseClass, progressDialog, listener).execute();
    }
    
    /**
     * Identical to request except that an offline device gets no toast. The call is dropped
     * silently and the listener is not invoked. In this class only geo uses it.
     */
    private static void requestWithoutToast(final String url, final Object requestData, 
            final Class<? extends Out> responseClass, ProgressDialog progressDialog,
            final Web.RequestTaskCompleteListener<? extends Out> listener) {

        // The same early return as in request, minus the toast. With no connection, nothing else
        // in this method runs, including the progress dialog.
        if (!AppUtil.hasInternetConnection()) {
            return;
        }
        AppUtil.showProgressDialog(progressDialog);
        new Web.RequestTask<>(url, requestData, responseClass, progressDialog, listener).execute();
    }
    
    /**
     * Counterpart of request for the geocoding service. Its response class and listener are
     * bounded by OutGoogle instead of Out, and it runs WebGoogle.RequestTask instead of
     * Web.RequestTask. The offline toast and the early return work as in request.
     */
    private static void requestGoogle(final String url, final Object requestData,
            final Class<? extends OutGoogle> responseClass, final ProgressDialog progressDialog,
            final WebGoogle.GoogleRequestTaskCompleteListener<? extends OutGoogle> listener) {
        if (!AppUtil.hasInternetConnection()) {
            AppUtil.showLongToast(R.string.no_internet_connection);
            return;
        }
        AppUtil.showProgressDialog(progressDialog);
        new WebGoogle.RequestTask<>(url, requestData, responseClass, progressDialog, listener).execute();
    }

    /**
     * auth and login both expect an OutT reply and differ only in endpoint and input type. Both
     * show the offline toast when there is no connection.
     */
    public static void auth(final InAuth inAuth, final ProgressDialog progressDialog,
            final Web.RequestTaskCompleteListener<OutT> listener) {
        request(USER_AUTH, inAuth, OutT.class, progressDialog, listener);
    }

    public static void login(final InLogin inLogin, final ProgressDialog progressDialog,
            final Web.RequestTaskCompleteListener<OutT> listener) {
        request(USER_LOGIN, inLogin, OutT.class, progressDialog, listener);
    }

    /**
     * Routed through requestWithoutToast, so when offline this position update is skipped without
     * telling the user. The reply is parsed as the plain Out type.
     */
    public static void geo(final InGeo inGeo, final ProgressDialog progressDialog,
            final Web.RequestTaskCompleteListener<Out> listener) {
        requestWithoutToast(USER_GEO, inGeo, Out.class, progressDialog, listener);
    }

    /**
     * Sends the edited profile to the user-set endpoint. The plain Out class is the parse target,
     * so the listener gets no endpoint-specific fields.
     */
    public static void editUser(final InEditUserInfo inEditUserInfo,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<Out> listener) {
        request(USER_SET, inEditUserInfo, Out.class, progressDialog, listener);
    }

    /**
     * UserShortInfo is used directly as the response class, so it must be a subtype of Out to
     * satisfy the bound on request.
     */
    public static void userGet(final InUserGet inGetUser,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<UserShortInfo> listener) {
        request(USER_GET, inGetUser, UserShortInfo.class, progressDialog, listener);
    }

    /**
     * Convenience overload that passes a null dialog, so no progress UI is shown for this call.
     */
    public static void userNearest(final InUserNearCounter inUserNearCounter,
            final Web.RequestTaskCompleteListener<OutUserNearest> listener) {
        userNearest(inUserNearCounter, null, listener);
    }

    /**
     * Both InUserNearCounter overloads and both InUserNearest overloads post to USER_NEAREST and
     * parse into OutUserNearest. Only the type of the body object differs between them.
     */
    public static void userNearest(
            final InUserNearCounter inUserNearCounter, ProgressDialog progressDialog,
            final Web.RequestTaskCompleteListener<OutUserNearest> listener) {
        request(USER_NEAREST, inUserNearCounter, OutUserNearest.class, progressDialog, listener);
    }

    /**
     * Passes null for the dialog directly, matching the InUserNearCounter overload without a
     * dialog.
     */
    public static void userNearest(final InUserNearest inUserNearest,
            final Web.RequestTaskCompleteListener<OutUserNearest> listener) {
        request(USER_NEAREST, inUserNearest, OutUserNearest.class, null, listener);
    }

    public static void userNearest(final InUserNearest inUserNearest, ProgressDialog progressDialog,
            final Web.RequestTaskCompleteListener<OutUserNearest> listener) {
        request(USER_NEAREST, inUserNearest, OutUserNearest.class, progressDialog, listener);
    }

    public static void userHistory(final InUserHistory inUserHistory,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<OutUserHistory> listener) {
        request(USER_HISTORY, inUserHistory, OutUserHistory.class, progressDialog, listener);
    }

    /**
     * RequestFullInfo serves as the response class here, so like UserShortInfo it has to extend
     * Out.
     */
    public static void requestGet(final InRequestGet inRequestGet,
                                  ProgressDialog progressDialog,
                                  final Web.RequestTaskCompleteListener<RequestFullInfo> listener) {
        request(REQUEST_GET, inRequestGet, RequestFullInfo.class, progressDialog, listener);
    }

    public static void findNearRequests(final InRequestNearest inRequestNearest,
                                        ProgressDialog progressDialog,
                                        final Web.RequestTaskCompleteListener<OutRequestNearest> listener) {
        request(REQUEST_NEAREST, inRequestNearest, OutRequestNearest.class, progressDialog, listener);
    }

    /**
     * Sends a freshly created bare In as the body, so only what In carries by itself is
     * transmitted. requestMy, responseList, mediaMy, mediaMyFolders, friendList and settingsGet
     * all use this no-argument pattern.
     */
    public static void requestMy(ProgressDialog progressDialog,
                                 final Web.RequestTaskCompleteListener<OutRequestMy> listener) {
        request(REQUEST_MY, new In(), OutRequestMy.class, progressDialog, listener);
    }

    public static void requestSend(final InRequestSend inRequestSend,
                                   ProgressDialog progressDialog,
                                   final Web.RequestTaskCompleteListener<OutRequestSend> listener) {
        request(REQUEST_SEND, inRequestSend, OutRequestSend.class, progressDialog, listener);
    }

    public static void requestAccept(final InRequestAccept inRequestAccept,
                                     ProgressDialog progressDialog,
                                     final Web.RequestTaskCompleteListener<OutRequestAccept> listener) {
        request(REQUEST_ACCEPT, inRequestAccept, OutRequestAccept.class, progressDialog, listener);
    }

    public static void requestResponse(final InRequestResponse inRequestResponse,
                                       ProgressDialog progressDialog,
                                       final Web.RequestTaskCompleteListener<OutRequestResponse> listener) {
        request(REQUEST_RESPONSE, inRequestResponse, OutRequestResponse.class, progressDialog, listener);
    }

    /**
     * requestReport and requestReportReq post to two distinct endpoints with different input
     * types. Both parse the reply only as plain Out.
     */
    public static void requestReport(final InRequestReport inRequestReport,
                                     ProgressDialog progressDialog,
                                     final Web.RequestTaskCompleteListener<Out> listener) {
        request(REQUEST_REPORT, inRequestReport, Out.class, progressDialog, listener);
    }

    public static void requestReportReq(final InRequestReportReq inRequestReportReq,
                                        ProgressDialog progressDialog,
                                        final Web.RequestTaskCompleteListener<Out> listener) {
        request(REQUEST_REPORT_REQ, inRequestReportReq, Out.class, progressDialog, listener);
    }

    /**
     * The reply is parsed into OutRequestCompleted, unlike the report calls above, which return
     * plain Out.
     */
    public static void requestCompleted(final InRequestCompleted inRequestCompleted,
                                        ProgressDialog progressDialog,
                                        final Web.RequestTaskCompleteListener<OutRequestCompleted> listener) {
        request(REQUEST_COMPLETED, inRequestCompleted, OutRequestCompleted.class, progressDialog, listener);
    }

    public static void responseList(ProgressDialog progressDialog,
                                    final Web.RequestTaskCompleteListener<OutResponseList> listener) {
        request(RESPONSE_LIST, new In(), OutResponseList.class, progressDialog, listener);
    }

    public static void responseGet(final InResponseGet inResponseGet,
                                   ProgressDialog progressDialog,
                                   final Web.RequestTaskCompleteListener<OutResponseGet> listener) {
        request(RESPONSE_GET, inResponseGet, OutResponseGet.class, progressDialog, listener);
    }

    public static void mediaMy(ProgressDialog progressDialog,
                               final Web.RequestTaskCompleteListener<OutMediaMy> listener) {
        request(MEDIA_MY, new In(), OutMediaMy.class, progressDialog, listener);
    }

    public static void mediaGet(final InMediaGet inMediaGet,
                                ProgressDialog progressDialog,
                                final Web.RequestTaskCompleteListener<OutMediaGet> listener) {
        request(MEDIA_GET, inMediaGet, OutMediaGet.class, progressDialog, listener);
    }

    /**
     * Uploads through MEDIA_SEND and expects only a plain Out back. mediaDelete below follows the
     * same pattern with its own endpoint.
     */
    public static void mediaSend(final InMediaSend inMediaSend,
                                 ProgressDialog progressDialog,
                                 final Web.RequestTaskCompleteListener<Out> listener) {
        request(MEDIA_SEND, inMediaSend, Out.class, progressDialog, listener);
    }

    public static void mediaDelete(final InMediaDelete inMediaDelete,
                                   ProgressDialog progressDialog,
                                   final Web.RequestTaskCompleteListener<Out> listener) {
        request(MEDIA_DELETE, inMediaDelete, Out.class, progressDialog, listener);
    }

    public static void mediaMyFolders(ProgressDialog progressDialog,
                                      final Web.RequestTaskCompleteListener<OutMediaMyFolders> listener) {
        request(MEDIA_MY_FOLDERS, new In(), OutMediaMyFolders.class, progressDialog, listener);
    }

    public static void mediaMyRequest(final InMediaMyRequest inMediaMyRequest,
                                      ProgressDialog progressDialog,
                                      final Web.RequestTaskCompleteListener<OutMediaMyRequest> listener) {
        request(MEDIA_MY_REQUEST, inMediaMyRequest, OutMediaMyRequest.class, progressDialog, listener);
    }

    /**
     * Media for a friend uses its own endpoint and reply type, separate from mediaMyRequest's.
     */
    public static void mediaMyFriend(final InMediaMyFriend inMediaMyFriend,
                                     ProgressDialog progressDialog,
                                     final Web.RequestTaskCompleteListener<OutMediaMyFriend> listener) {
        request(MEDIA_MY_FRIEND, inMediaMyFriend, OutMediaMyFriend.class, progressDialog, listener);
    }
    
    /**
     * Message send and friend invite, accept and social-invite calls all return plain Out.
     * messageList and friendInviteMessage instead parse into their own reply types.
     */
    public static void messageSend(final InMessageSend inMessageSend,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<Out> listener) {
        request(MESSAGE_SEND, inMessageSend, Out.class, progressDialog, listener);
    }
    
    public static void messageList(final InMessageList inMessageList,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<OutMessageList> listener) {
        request(MESSAGE_LIST, inMessageList, OutMessageList.class, progressDialog, listener);
    }
    
    public static void friendInvite(final InFriendInvite inFriendInvite,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<Out> listener) {
        request(FRIEND_INVITE, inFriendInvite, Out.class, progressDialog, listener);
    }
    
    /**
     * The only friend call whose reply has its own type, OutFriendMessage. The argument list is
     * wrapped only because the line is long.
     */
    public static void friendInviteMessage(final InFriendInviteMessage inFriendInviteMessage,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<OutFriendMessage> listener) {
        request(FRIEND_INVITE_MESSAGE, inFriendInviteMessage, OutFriendMessage.class,
                progressDialog, listener);
    }
    
    /**
     * InFreindInviteSocial is used with its name as spelled in its own class. This method posts it
     * to FRIEND_INVITE_SOCIAL.
     */
    public static void friendInviteSocial(final InFreindInviteSocial inFreindInviteSocial,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<Out> listener) {
        request(FRIEND_INVITE_SOCIAL, inFreindInviteSocial, Out.class, progressDialog, listener);
    }
    
    public static void friendAccept(final InFriendAccept inFriendAccept,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<Out> listener) {
        request(FRIEND_ACCEPT, inFriendAccept, Out.class, progressDialog, listener);
    }
    
    public static void friendList(
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<OutFriendList> listener) {
        request(FRIEND_LIST, new In(), OutFriendList.class, progressDialog, listener);
    }
    
    public static void settingsGet(ProgressDialog progressDialog,
            final Web.RequestTaskCompleteListener<OutSettingsGet> listener) {
        request(SETTINGS_GET, new In(), OutSettingsGet.class, progressDialog, listener);
    }
    
    public static void settingsSet(final InSettingsSet inSettingsSet,
            ProgressDialog progressDialog, final Web.RequestTaskCompleteListener<Out> listener) {
        request(SETTINGS_SET, inSettingsSet, Out.class, progressDialog, listener);
    }
    
    /**
     * No progress dialog parameter is offered, so this lookup always runs without one.
     */
    public static void getPlaceDetails(final String address, final WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesDetails> listener) {
        // The address is a format argument, not part of the format string, so a % inside it is not
        // treated as a format specifier. It is URL-encoded, so spaces, & and # and any letters
        // reach the query intact.
        String url = String.format(PLACES_DETAILS_URL_FORMAT, Uri.encode(address));
        // The body is null because the whole query is in the URL. The dialog is null, so nothing
        // is shown while the lookup runs. If the device is offline, requestGoogle shows the toast
        // and the listener is not called.
        requestGoogle(url, null, OutPlacesDetails.class, null, listener);
    }
    
    /**
     * Reverse lookup that builds its URL by concatenation rather than through
     * PLACES_DETAILS_URL_FORMAT. It omits the sensor parameter, and the caller may supply a
     * progress dialog.
     */
    public static void getPlaceAddress(LatLng point, ProgressDialog progressDialog, final WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesAddress> listener) {
        String url = AppUtil.getStringRes(R.string.url_geocoding_base) + "?latlng=";
        // Doubles are converted with Java's locale-independent string conversion, so the decimal
        // separator is always a dot. For example, latitude 55.75 and longitude 37.62 give
        // ?latlng=55.75,37.62. A null point throws before any request is made.
        url += point.latitude + "," + point.longitude;
        // The key is appended last, after the coordinates, so the query reads latlng first and key
        // second.
        url += "&key=" + AppUtil.getStringRes(R.string.gcm_api_key); 
        requestGoogle(url, null, OutPlacesAddress.class, progressDialog, listener);
    }
    
    /**
     * Returns a URL string only; no image is fetched here.
     */
    public static String getAvatarUrl(String avatar) {
        // An avatar that AppUtil.isEmpty rejects is replaced by the default image path. Any other
        // value is used unchanged, so callers must pass a path the resize template accepts.
        String path = AppUtil.isEmpty(avatar) ? "/avatar/def_ava.png" : avatar;
        // The resize template is a format string. Its first slot takes the path and the next two
        // take the numbers 50 and 50. The formatted result is appended to the avatar base URL with
        // no separator added. For an empty avatar, the default path is inserted followed by 50 and
        // 50.
        return AppUtil.getStringRes(R.string.url_avatar_base) +
                String.format(AppUtil.getStringRes(R.string.url_resize_img),
                path, 50, 50);
    }
}
