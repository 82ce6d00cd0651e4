/*
 * Declares the HTTP endpoints for login, shifts, availability, messages, days off, time tracking
 * and shift swaps as a Retrofit service interface, which Retrofit turns into a working
 * implementation. Every method returns a Call that sends nothing until execute or enqueue is
 * called; a Call runs once, and clone gives a fresh one for a retry. Reads use GET with @Query
 * values appended to the URL, while most writes use form-encoded POST bodies built from @Field
 * values. Every path starts with a slash, so Retrofit resolves it against the host of the base URL
 * and not below the base URL's own path. Methods typed with ResponseBody hand the raw body to the
 * caller to parse and close; the others are decoded by the converter the Retrofit instance was
 * built with.
 */
package com.dalvirel.network;

import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.network.response.DashboardInfoResponse;
import com.dalvirel.network.response.EnvironmentResponse;
import com.dalvirel.network.response.GetTeammatesResponse;
import com.dalvirel.network.response.LoginResponse;
import com.dalvirel.network.response.MessageListResponse;
import com.dalvirel.network.response.OtipoMessageListResponse;
import com.dalvirel.network.response.PostOtipoMessageResponse;
import com.dalvirel.network.response.ProfileResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NetworkAPI {

    /**
     * Username and password travel as form fields in the POST body, so they are not part of the
     * URL; the reply is decoded into LoginResponse.
     */
    @FormUrlEncoded
    @POST("/mobile/token/new/")
    Call<LoginResponse> login(@Field("username") String username,
                              @Field("password") String password);

    /**
     * Decodes into the same LoginResponse type as login, so callers can handle both replies with
     * one code path.
     */
    @FormUrlEncoded
    @POST("/mobile/token/otp/")
    Call<LoginResponse> postOtpCode(@Field("otp_token") String otpToken,
                                    @Field("otp_key") String otpKey);

    @FormUrlEncoded
    @POST("/mobile/password/reset/")
    Call<BaseResponse> requestPasswordReset(@Field("email") String email);

    /**
     * osType and env are plain form fields beside the access token; a null for any field is left
     * out of the body, not sent as an empty value.
     */
    @FormUrlEncoded
    @POST("/mobile/token/socialaccount/")
    Call<LoginResponse> loginBySocial(@Field("access_token") String accessToken,
                                      @Field("provider") String provider,
                                      @Field("osType") String osType,
                                      @Field("env") String env);


    /**
     * Takes no arguments, so the request carries only what the underlying HTTP client adds to it.
     */
    @GET("/mobile/mobile_get_profile/")
    Call<ProfileResponse> getProfile();

    @GET("/mobile/workspace-selection/")
    Call<EnvironmentResponse> getWorkspaceList();

    /**
     * Query values are URL-encoded and appended in parameter order, e.g. workspace 7 yields
     * ?workspace_id=7&week_wednesday= followed by the caller's value; a null value drops that
     * parameter.
     */
    @GET("/mobile/assignments_week_view/")
    Call<ResponseBody> getShiftsGridView(@Query("workspace_id") String workspaceId,
                                         @Query("week_wednesday") String weekWednesday);

    /**
     * weeks_before and weeks_after are strings, so the caller formats any number itself, e.g. 2 is
     * sent as weeks_before=2.
     */
    @GET("/mobile/my_assignments/")
    Call<ResponseBody> getShiftsListView(@Query("workspace_id") String workspaceId,
                                         @Query("week_wednesday") String weekWednesday,
                                         @Query("weeks_before") String weeksBefore,
                                         @Query("weeks_after") String weeksAfter);

    /**
     * The two getDailySchedule overloads differ in argument count and go to different paths: this
     * one takes a single date, the four-argument one a week plus a range before and after it.
     */
    @GET("/mobile/my_daily_schedule/")
    Call<ResponseBody> getDailySchedule(@Query("workspace_id") String workspaceId,
                                        @Query("date") String date);

    @GET("/mobile/my_week_daily_schedule/")
    Call<ResponseBody> getDailySchedule(@Query("workspace_id") String workspaceId,
                                        @Query("week_wednesday") String weekWednesday,
                                        @Query("weeks_before") String weeksBefore,
                                        @Query("weeks_after") String weeksAfter);

    /**
     * Raw body; the caller must read it and then close it.
     */
    @GET("/mobile/get_week_availability_list_view/")
    Call<ResponseBody> getAvailability(@Query("workspace_id") String workspaceId,
                                       @Query("week_wednesday") String weekWednesday);

    /**
     * Same workspace and week values as the week request, plus the_day to narrow it to one day.
     */
    @GET("/mobile/get_day_availability/")
    Call<ResponseBody> getDayAvailability(@Query("workspace_id") String workspaceId,
                                          @Query("week_wednesday") String weekWednesday,
                                          @Query("the_day") String theDay);

    /**
     * Unlike most reads here, the reply is decoded into a typed response and not returned raw.
     */
    @GET("/mobile/dashboard/")
    Call<DashboardInfoResponse> getDashboardInfo(@Query("workspace_id") String workspaceId);

    @GET("/mobile/messages/list/")
    Call<MessageListResponse> getMessageList(@Query("workspace_id") String workspaceId);

    /**
     * Raw body, so the caller parses the message details itself.
     */
    @GET("/mobile/messages/get_message_details/")
    Call<ResponseBody> getMessageDetails(@Query("workspace_id") String workspaceId,
                                                   @Query("message_id") String messageId);

    @GET("/mobile/get_daysoff_list/")
    Call<ResponseBody> getDaysOffList(@Query("workspace_id") String workspaceId);

    @GET("/mobile/corp_contact_us_info/")
    Call<ResponseBody> getContact(@Query("workspace_id") String workspaceId);

    @GET("/mobile/teammates/")
    Call<GetTeammatesResponse> getTeammates(@Query("workspace_id") String workspaceId);

    /**
     * end_index and max_number_of_messages are strings, e.g. a limit of 20 is sent as
     * max_number_of_messages=20; a null one is omitted.
     */
    @GET("/mobile/v2/get_otipo_messages/")
    Call<OtipoMessageListResponse> getOtipoMessageList(@Query("workspace_id") String workspaceId,
                                                       @Query("end_index") String endIndex,
                                                       @Query("max_number_of_messages") String maxCount);

    @GET("/mobile/app_presentation_info/")
    Call<ResponseBody> getAppPresentationInfo(@Query("workspace_id") String workspaceId);

    @GET("/mobile/tracker_status/")
    Call<ResponseBody> getTrackerStatus(@Query("workspace_id") String workspaceId);

    /**
     * This tracker read sends no workspace_id, unlike the other tracker calls, only the page and
     * the workflow count.
     */
    @GET("/mobile/tracker_recent_workflows/")
    Call<ResponseBody> getTrackerRecentWorkflows(@Query("page") String page,
                                                 @Query("num_workflows") String numWorkflows);

    @GET("/mobile/tracker_get_shifts/")
    Call<ResponseBody> getTrackerShifts(@Query("workspace_id") String workspaceId);

    @GET("/mobile/get_personal_settings/")
    Call<ResponseBody> getPersonalSettings();

    /**
     * Posts to the same set_personal_settings path as postPersonalSettings; the two differ only in
     * the form fields they send.
     */
    @FormUrlEncoded
    @POST("/mobile/set_personal_settings/")
    Call<BaseResponse> postImDone(@Field("workspace_id") String workspaceId,
                                  @Field("week_wednesday") String weekWednesday);

    /**
     * the_comment and requested travel as form fields; a null value is left out of the body.
     */
    @FormUrlEncoded
    @POST("/mobile/set_week_schedule_data/")
    Call<BaseResponse> postWeekComment(@Field("workspace_id") String workspaceId,
                                       @Field("week_wednesday") String weekWednesday,
                                       @Field("the_comment") String comment,
                                       @Field("requested") String requested);

    /**
     * available and available_new are both sent, each as a string the caller has already
     * formatted.
     */
    @FormUrlEncoded
    @POST("/mobile/set_shift_availability/")
    Call<BaseResponse> postShiftAvailability(@Field("workspace_id") String workspaceId,
                                             @Field("week_wednesday") String weekWednesday,
                                             @Field("the_day") String theDay,
                                             @Field("shift_id") String shiftId,
                                             @Field("available") String available,
                                             @Field("available_new") String availableNew);

    @FormUrlEncoded
    @POST("/mobile/set_day_availability/")
    Call<BaseResponse> postDayAvailability(@Field("workspace_id") String workspaceId,
                                           @Field("week_wednesday") String weekWednesday,
                                           @Field("the_day") String theDay,
                                           @Field("available") String available);

    /**
     * Same fields as postDayRecurrence plus shift_id; number_of_weeks is sent as a string.
     */
    @FormUrlEncoded
    @POST("/mobile/set_shift_recurrence/")
    Call<BaseResponse> postShiftRecurrence(@Field("workspace_id") String workspaceId,
                                           @Field("week_wednesday") String weekWednesday,
                                           @Field("the_day") String theDay,
                                           @Field("shift_id") String shiftId,
                                           @Field("number_of_weeks") String number,
                                           @Field("recurrence_on") String recurrence_on);

    @FormUrlEncoded
    @POST("/mobile/set_day_recurrence/")
    Call<BaseResponse> postDayRecurrence(@Field("workspace_id") String workspaceId,
                                         @Field("week_wednesday") String weekWednesday,
                                         @Field("the_day") String theDay,
                                         @Field("number_of_weeks") String number,
                                         @Field("recurrence_on") String recurrence_on);

    /**
     * weeks_ahead is a string, so a count such as 4 reaches the server as weeks_ahead=4.
     */
    @FormUrlEncoded
    @POST("/mobile/maintain_availability/")
    Call<BaseResponse> postMaintainAvailability(@Field("workspace_id") String workspaceId,
                                                @Field("week_wednesday") String weekWednesday,
                                                @Field("weeks_ahead") String weeks_ahead);

    /**
     * Returns the raw body instead of BaseResponse, so the caller parses the check result.
     */
    @FormUrlEncoded
    @POST("/mobile/check_availability/")
    Call<ResponseBody> postCheck(@Field("workspace_id") String workspaceId,
                                 @Field("week_wednesday") String weekWednesday,
                                 @Field("from_button") String fromButton);

    /**
     * Shares its path with postMessageResultsForStaff; this one sends the_answers where the other
     * sends selected_staff.
     */
    @FormUrlEncoded
    @POST("/mobile/messages/set_message_results/")
    Call<ResponseBody> postMessageResultsForAnswer(@Field("workspace_id") String workspaceId,
                                             @Field("message_id") String messageId,
                                             @Field("the_answers") String answer);

    @FormUrlEncoded
    @POST("/mobile/messages/set_message_results/")
    Call<ResponseBody> postMessageResultsForStaff(@Field("workspace_id") String workspaceId,
                                             @Field("message_id") String messageId,
                                             @Field("selected_staff") String staff);

    /**
     * latitude and longitude are doubles that Retrofit turns into strings, e.g. 48.5 is sent as
     * latitude=48.5.
     */
    @FormUrlEncoded
    @POST("/mobile/tracker_start/")
    Call<BaseResponse> postTrackerStart(@Field("workspace_id") String workspaceId,
                                        @Field("comment") String comment,
                                        @Field("shift_id") String shiftId,
                                        @Field("latitude") double latitude,
                                        @Field("longitude") double longitude);

    /**
     * Same fields as postTrackerStart except shift_id.
     */
    @FormUrlEncoded
    @POST("/mobile/tracker_stop/")
    Call<BaseResponse> postTrackerStop(@Field("workspace_id") String workspaceId,
                                       @Field("comment") String comment,
                                       @Field("latitude") double latitude,
                                       @Field("longitude") double longitude);

    /**
     * Uses GET, so all five values go URL-encoded into the query string, and a null one is
     * omitted.
     */
    @GET("/mobile/tracker_edit_workflow/")
    Call<BaseResponse> editTrackerWorkflow(@Query("workspace_id") String workspaceId,
                                           @Query("id") String id,
                                           @Query("start") String start,
                                           @Query("end") String end,
                                           @Query("comment") String comment);

    /**
     * Sends only the workflow id, with no workspace_id.
     */
    @GET("/mobile/tracker_remove_workflow/")
    Call<BaseResponse> removeTrackerWorkflow(@Query("id") String id);

    /**
     * The hyphenated field names form-token and form-type are sent unchanged, as hyphens need no
     * URL-encoding.
     */
    @FormUrlEncoded
    @POST("/mobile/save-token/")
    Call<BaseResponse> postNotificationToken(@Field("form-token") String token,
                                             @Field("form-type") String type,
                                             @Field("version_number") String versionNumber);

    @FormUrlEncoded
    @POST("/mobile/send_us_amessage/")
    Call<BaseResponse> postFeedbackMessage(@Field("workspace_id") String workspaceId,
                                           @Field("the_message") String message);

    @FormUrlEncoded
    @POST("/mobile/corp_contact_us/")
    Call<BaseResponse> postContactDetail(@Field("subject") String subject,
                                         @Field("message") String message,
                                         @Field("name") String name,
                                         @Field("sender") String sender,
                                         @Field("phone") String phone);

    /**
     * user_ids is a single string, so any list of ids must be joined by the caller before the
     * call.
     */
    @FormUrlEncoded
    @POST("/mobile/v2/send_otipo_message/")
    Call<PostOtipoMessageResponse> postOtipoMessage(@Field("workspace_id") String workspaceId,
                                                    @Field("user_ids") String user_ids,
                                                    @Field("the_message") String message,
                                                    @Field("as_group") String asGroup);

    /**
     * message_ids is one string as well, joined by the caller.
     */
    @FormUrlEncoded
    @POST("/mobile/delete_otipo_messages/")
    Call<BaseResponse> deleteOtipoMessages(@Field("workspace_id") String workspaceId,
                                           @Field("message_ids") String messageIds);
    @FormUrlEncoded
    @POST("/mobile/delete_all_otipo_messages/")
    Call<BaseResponse> deleteOtipoAllMessages(@Field("workspace_id") String workspaceId);

    @FormUrlEncoded
    @POST("/mobile/set_personal_settings/")
    Call<BaseResponse> postPersonalSettings(@Field("mobile_reminder_before_shift") String reminderBeforeShift,
                                            @Field("mobile_remind_to_submit_availability") String remindToSubmitAvailability);

    /**
     * Raw body instead of BaseResponse; dates and description are sent as strings.
     */
    @FormUrlEncoded
    @POST("/mobile/add_daysoff_list/")
    Call<ResponseBody> addDaysOff(@Field("workspace_id") String workspaceId,
                                  @Field("type") String type,
                                  @Field("from_date") String fromDate,
                                  @Field("to_date") String toDate,
                                  @Field("description") String description);

    /**
     * Same fields as addDaysOff plus days_off_id and status.
     */
    @FormUrlEncoded
    @POST("/mobile/update_daysoff_list/")
    Call<ResponseBody> updateDaysOff(@Field("workspace_id") String workspaceId,
                                  @Field("days_off_id") String daysOffId,
                                  @Field("type") String type,
                                  @Field("from_date") String fromDate,
                                  @Field("to_date") String toDate,
                                  @Field("description") String description,
                                  @Field("status") String status);

    /**
     * days_off_id is URL-encoded into the path while workspace_id goes in the body; a null path
     * value makes Retrofit throw IllegalArgumentException when the request is built.
     */
    @FormUrlEncoded
    @POST("/mobile/delete_days_off_request/{days_off_id}/")
    Call<ResponseBody> deleteDaysOff(@Field("workspace_id") String workspaceId,
                                     @Path("days_off_id") String daysOffId);

    /**
     * Five methods post to swap_request and differ only in the fields they send; since null fields
     * are omitted, a null argument also shrinks the request.
     */
    @FormUrlEncoded
    @POST("/mobile/swap_request/")
    Call<ResponseBody> getExchangeWithAnyOne(@Field("shift_id") String shiftId,
                                             @Field("date") String date,
                                             @Field("exchange_shift_id") String exchangeShiftId,
                                             @Field("exchange_date") String exchangeDate,
                                             @Field("workspace_id") String workspaceId);

    /**
     * Adds exchange_with to the fields sent by getExchangeWithAnyOne.
     */
    @FormUrlEncoded
    @POST("/mobile/swap_request/")
    Call<ResponseBody> getExchangeWithTeamMate(@Field("shift_id") String shiftId,
                                             @Field("date") String date,
                                             @Field("exchange_shift_id") String exchangeShiftId,
                                             @Field("exchange_date") String exchangeDate,
                                             @Field("exchange_with") String exchangeWith,
                                             @Field("workspace_id") String workspaceId);

    /**
     * Sends wizard_info where getExchangeWithTeamMate sends exchange_with.
     */
    @FormUrlEncoded
    @POST("/mobile/swap_request/")
    Call<ResponseBody> getExchangeWithSpecificTeamMate(@Field("shift_id") String shiftId,
                                               @Field("date") String date,
                                               @Field("exchange_shift_id") String exchangeShiftId,
                                               @Field("exchange_date") String exchangeDate,
                                               @Field("wizard_info") String wizardInfo,
                                               @Field("workspace_id") String workspaceId);

    /**
     * Sends no exchange shift or date, only workspace, shift, date and wizard_info.
     */
    @FormUrlEncoded
    @POST("/mobile/swap_request/")
    Call<ResponseBody> getAssigneeSwapRequest(@Field("workspace_id") String workspaceId,
                                              @Field("shift_id") String shiftId,
                                              @Field("date") String date,
                                              @Field("wizard_info") String wizardInfo);

    /**
     * Sends replace_user_id with the workspace, shift and date, and none of the exchange fields.
     */
    @FormUrlEncoded
    @POST("/mobile/swap_request/")
    Call<ResponseBody> postShiftSwapRequest(@Field("workspace_id") String workspaceId,
                                             @Field("shift_id") String shiftId,
                                             @Field("date") String date,
                                             @Field("replace_user_id") String replaceUserId);
}
