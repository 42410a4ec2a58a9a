/*
 * Declares the server calls as a Retrofit interface. Each method pairs one Config path with an
 * HTTP verb and returns a Call, which the caller runs and whose body becomes a Gson JsonObject,
 * JsonArray or String. Methods marked FormUrlEncoded send the map entries as form fields in the
 * body, while each Query argument is appended to the URL. The user id therefore travels in the
 * query string even on POST requests.
 */
package net.dalrilin.notification.utils;

import static net.dalrilin.notification.utils.Config.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RetrofitInterface {

    @FormUrlEncoded
    @POST(URL_LOGIN)
    Call<JsonObject> Login(@FieldMap Map<String, String> fields);

    @GET(URL_QUAKE)
    Call<JsonArray> GetQuake();

    @GET(URL_ADVERT)
    Call<String> GetAdvert();

    @GET(URL_ALERT)
    Call<JsonArray> GetAlert();

    @GET(URL_NOTIFICATION)
    Call<JsonObject> GetNotification();

    @GET(URL_RESCUE)
    Call<JsonArray> GetRescue();

    @GET(URL_USER)
    Call<JsonArray> GetUsers(@Query("id") String id);

    @GET(URL_INFO_SHOW)
    Call<JsonObject> GetUserInfo(@Query("id") String id);

    @FormUrlEncoded
    @POST(URL_FRIEND_REMOVE)
    Call<JsonObject> RemoveFriend(@Query("id") String id, @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST(URL_ADD_FRIEND)
    Call<JsonObject> AddFriend(@Query("id") String id, @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST(URL_REGISTER)
    Call<JsonObject> RegisterUser(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST(URL_RELOCATE)
    Call<JsonObject> SendRelocate(@Query("id") String id, @FieldMap Map<String, String> fields);

    /**
     * SendNotify carries event as a second query parameter next to id. Retrofit leaves a null
     * query value out of the URL rather than sending it empty.
     */
    @FormUrlEncoded
    @POST(URL_INFO_NOTIFY)
    Call<JsonObject> SendNotify(@Query("id") String id,
                                @Query("event") String event,
                                @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST(URL_INFO_UPDATE)
    Call<JsonObject> UpdateUserInfo(@Query("id") String id, @FieldMap Map<String, String> fields);

    @GET(URL_FRIENDS)
    Call<JsonArray> GetFriends(@Query("id") String id);

    @GET(URL_USER_REMOVE)
    Call<JsonObject> RemoveUser(@Query("id") String id);
}
