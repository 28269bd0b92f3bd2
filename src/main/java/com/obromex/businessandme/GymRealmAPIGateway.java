/*
 * Wraps the gym backend's HTTP endpoints as static calls that report through callbacks. Each
 * method formats a URL or builds a JSON body and hands it to a new APIGateway to download or POST.
 * The returned text is parsed in a callback into a Business, a GymRealmInfo or a list of DTOs, and
 * the outcome goes to the caller's ICallback. Login state lives in the GymRealmInfo attached to a
 * Business: login and logout write credentials into it and persist it, and get_logged_in_user
 * reads them back. Only get_logged_in_user returns its result directly.
 */
package com.obromex.businessandme;

import android.graphics.Color;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static and builds its own APIGateway, so separate calls
 * share nothing except the APIGateway.padlock lock used while gallery images are collected.
 */
public class GymRealmAPIGateway {

    /**
     * Unlike the templates below, this URL has a fixed namespace in its query string and needs no
     * formatting.
     */
    public static final String GR_API_GET_ALL_GYMS = "http://api.fitness-backend.example/Api/Public/GetGyms?namespace=eleven&json=true";
    public static final String GR_NAMESPACE = "namespace";
    public static final String GR_VALIDATE_USER = "https://api.fitness-backend.example/Api/Private/ValidateUser";
    public static final String GR_NAME = "Name";
    public static final String GR_PASSWORD = "password";
    /**
     * Templates with %s placeholders are filled by String.format in the order the placeholders
     * appear, so the arguments must follow that order, not the order of the method's parameters.
     */
    public static final String GR_GET_GYM_DETAILS = "http://api.fitness-backend.example/Api/Private/GetGym?Namespace=%s";
    public static final String GR_GET_GYM_SERVICES = "http://api.fitness-backend.example/Api/Public/GetServices?namespace=%s&json=true";
    public static final String GR_GET_GYM_INSTRUCTORS = "http://api.fitness-backend.example/Api/Public/GetInstructors?namespace=%s&json=true";
    public static final String GR_GET_GYM_VISITS = "http://api.fitness-backend.example/Api/Public/GetVisits?namespace=%s&json=true";
    public static final String GR_GET_GYM_DEPARTMENTS = "http://api.fitness-backend.example/Api/Public/GetGyms?namespace=%s&json=true";
    /**
     * Needs two values, the namespace first and then the gym id, as get_gym_areas passes them.
     */
    public static final String GR_GET_GYM_AREAS = "http://api.fitness-backend.example/Api/Public/GetAreas?namespace=%s&GymID=%s&json=true";
    public static final String GR_BOOK_SCHEDULE = "http://api.fitness-backend.example/Api/Private/BookSchedule";
    public static final String GR_GET_CLIENT_SERVICES = "http://api.fitness-backend.example/Api/Private/GetClientServices?namespace=%s&email=%s&json=true";
    public static final String GR_GET_PEOPLE_IN_GYM = "http://api.fitness-backend.example/Api/Public/GetPeopleOnline?namespace=%s&json=true";
    /**
     * The email placeholder comes before the namespace here, which is why get_client_visits
     * formats the email first.
     */
    public static final String GR_GET_CLIENT_VISITS = "http://api.fitness-backend.example/Api/Private/GetClientVisitsByEmail?email=%s&namespace=%s&json=true";
    public static final String GR_GET_SCHEDULE_BY_CLIENT = "http://api.fitness-backend.example/Api/Public/GetSchedulesByClient";
    public static final String GR_GET_SCHEDULE = "http://api.fitness-backend.example/Api/Public/GetSchedule";
    public static final String GR_JOIN_EVENT = "http://api.fitness-backend.example/Api/Private/JoinEvent?Namespace=%s&Id=%s&Email=&s&Name=%s";
    public static final String GR_JOIN_EVENT2 = "http://api.fitness-backend.example/Api/Private/JoinEvent";
    public static final String GR_LEAVE_EVENT = "http://api.fitness-backend.example/Api/Private/LeaveEvent?Namespace=%s&Id=%s&Email=%s";
    public static final String EMAIL = "Email";
    public static final String DATE = "Date";
    public static final String TELEPHONE = "Telephone";
    public static final String TEXT = "Text";
    public static final String DURATION = "Duration";
    public static final String INSTRUCTORID = "InstructorID";
    public static final String VISITID = "VisitID";
    public static final String GYMID = "GymID";
    /**
     * AREAID and AREA_ID hold the same key text, so both write the same JSON field.
     */
    public static final String AREAID = "AreaID";
    public static final String AREA_ID = "AreaID";
    /**
     * DATE_FROM and DATE_TO are the request keys for the schedule window, and DATE_TO is also the
     * key read back for each schedule's end time.
     */
    public static final String DATE_FROM = "DateStart";
    public static final String DATE_TO = "DateEnd";
    public static final String PRIVATE = "Private";


    /**
     * Downloads one gym's details and builds a Business from them, marked as a gym realm business
     * with its namespace as technical id. The handler gets the Business as soon as the main JSON
     * is parsed. Logo, cover and gallery images are fetched on their own threads and fill in the
     * same object later. When persist_on_success is true, persistence waits for the last gallery
     * image. On a null download or a JSON error, the handler gets null.
     */
    public static void download_gym_realm_business(final String namespace, final ICallback completion_handler, final boolean persist_on_success)
    {
        APIGateway ag = new APIGateway();

        String url = String.format(GR_GET_GYM_DETAILS, namespace);

        // All parsing happens in this callback, so any exception from the JSON getters below ends
        // in the catch block at the bottom rather than reaching the caller.
        ag.download_from_url(url, null, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {
                try
                {
                    if (result == null && completion_handler != null)
                    {
                        completion_handler.async_operation_completed(null, null);
                    }
                    else
                    {
                        String res = (String) result;

                        JSONObject json = APIGateway.string_to_json(res);

                        // Final so that the image callbacks, which run after this method returns,
                        // can keep filling the same instance.
                        final Business business = new Business();

                        // the details of this business list will populate via download what is in the GR Gym
                        business.set_details(new ArrayList<BusinessDetails>());

                        // getString throws JSONException when a key is missing, so a response
                        // without Name, Descriptions, Loaction, WorkingTime, Logo, Namespace,
                        // GlobalGymID, Cover or Gallery aborts the whole build. Image downloads
                        // started before that point still run against the discarded Business.
                        business.set_name(json.getString("Name"));
                        business.set_business_description(json.getString("Descriptions"));
                        business.set_address(json.getString("Loaction"));
                        business.set_id_technical(namespace);
                        business.set_is_gym_realm(true);

                        // The refresh time is the moment this response was parsed, not the moment
                        // the images finish.
                        Calendar c = Calendar.getInstance();

                        business.set_last_refreshed(c.getTime());

                        business.set_work_hours(json.getString("WorkingTime"));

                        // isNull is true both for a missing key and for JSON null, so a gym
                        // without coordinates gets 0 instead of an exception. The double is then
                        // narrowed to float for storage.
                        Double lat = json.isNull("Lat") ? Double.valueOf(0) : json.getDouble("Lat");
                        business.set_lat(lat.floatValue());

                        Double lon = json.isNull("Lon") ? Double.valueOf(0) : json.getDouble("Lon");
                        business.set_lon(lon.floatValue());

                        String logo_url = json.getString("Logo");

                        // The logo callback only stores the bytes, which may be null if nothing
                        // was fetched. It does not mark the business changed or trigger
                        // persistence.
                        download_image(logo_url, new ICallback() {

                            @Override
                            public void async_operation_completed(Object entity, Object userstate) {
                                byte [] photo = (byte[])entity;
                                business.set_photo(photo);
                            }
                        });

                        // An existing info object for this namespace is reused, so fields this
                        // code does not set, such as the stored username and password, keep their
                        // values across a refresh.
                        GymRealmInfo existing_gr_info = GymRealmInfo.get_existing_gym_realm_info_for_business(namespace);

                        final GymRealmInfo gr_info = existing_gr_info == null ? new GymRealmInfo() : existing_gr_info;
                        business.set_gr_info(gr_info);
                        // Both the info's technical id and its namespace come from the server's
                        // Namespace field, while business_id uses the namespace the caller passed
                        // in.
                        gr_info.set_id_technical(json.getString("Namespace"));
                        gr_info.set_gr_namespace(json.getString("Namespace"));
                        gr_info.set_global_gym_id(json.getString("GlobalGymID"));
                        gr_info.set_business_id(namespace);

                        String cover_url = json.getString("Cover");

                        download_image(cover_url, new ICallback() {

                            @Override
                            public void async_operation_completed(Object entity, Object userstate) {
                                byte [] photo = (byte[])entity;
                                gr_info.set_cover(photo);

                                // The business is flagged as changed only when cover bytes
                                // actually arrived. A null or empty cover leaves the entity state
                                // untouched.
                                if (photo != null && photo.length > 0)
                                {
                                    business.force_entity_changed();
                                }
                            }
                        });

                        JSONArray gallery_urls = json.getJSONArray("Gallery");

                        // Captured once before the loop and made final so that each callback
                        // compares against the full number of gallery URLs. For example, with 3
                        // URLs, persistence fires when the third detail is added, whichever thread
                        // adds it.
                        final int images_count = gallery_urls.length();

                        // One download thread is started per gallery URL, so the images can
                        // complete in any order.
                        for (int i = 0 ; i < gallery_urls.length(); i++)
                        {
                            final String gallery_url = gallery_urls.getString(i);

                            download_image(gallery_url, new ICallback() {

                                @Override
                                public void async_operation_completed(Object entity, Object userstate) {

                                    // A detail entry is added even when the download returned null
                                    // bytes, so a failed image still counts toward images_count
                                    // and cannot hold back persistence.
                                    BusinessDetails bd = new BusinessDetails();
                                    bd.set_type(BusinessDetails.TYPE_IMAGE);
                                    bd.set_name("Gallery");
                                    bd.set_business_id(business.get_id_technical());
                                    // The gallery URL doubles as the detail's technical id, so
                                    // each image is identified by where it came from.
                                    bd.set_id_technical(gallery_url);
                                    bd.set_photo((byte[])entity);
                                    bd.set_date(new Date());

                                    // the image threads add one at a time, under the lock that persist takes, so
                                    // exactly one sees the last image arrive
                                    synchronized (APIGateway.padlock)
                                    {
                                        // The add and the size check happen inside one
                                        // synchronized block, so no two threads can both see the
                                        // final count.
                                        business.get_details().add(bd);

                                        // persist once every gallery image has arrived
                                        if (persist_on_success && business.get_details().size() == images_count)
                                        {
                                            APIGateway.log_i("Finished downloading all gym realm images. Calling business persist");
                                            business.persist();
                                        }
                                    }
                                }
                            });
                        }

                        // Runs right after the image threads are started and before they finish,
                        // so the caller receives a Business whose photo, cover and gallery details
                        // may still be empty.
                        if (completion_handler != null)
                        {
                            completion_handler.async_operation_completed(business, null);
                        }


                    }


                }
                catch (JSONException ex)
                {
                    // Any missing or mistyped key lands here, and the caller sees the same null as
                    // for a failed download.
                    APIGateway.log_i("JSONException");
                    if (completion_handler != null)
                    {
                        completion_handler.async_operation_completed(null, null);
                    }
                }
            }
        });
    }


    /**
     * Starts an image fetch on a new thread and hands the result to the handler. The handler must
     * expect a byte array or null.
     */
    private static void download_image(String url, ICallback handler)
    {
        // A null or empty URL gives a null result straight away on the caller's thread. Callers
        // therefore still get exactly one callback per image, which the gallery count depends on.
        if (url == null || url.equals(""))
        {
            // no download to start: the handler learns at once that no image came
            handler.async_operation_completed(null, null);
            return;
        }

        FetchImageThread fit = new FetchImageThread(url, null, 0, handler);
        fit.start();

    }

    /**
     * Zeroes the time-of-day fields in place, leaving the calendar at midnight of its current day
     * in its own time zone.
     */
    private static void reset_calendar (Calendar c)
    {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Posts a request for the schedules visible to this client from midnight today up to 31 days
     * ahead, across all areas and non-private entries. The reply is parsed into
     * GymRealmDepartmentDTO schedule entries. The handler gets the list, possibly empty, or null
     * when the post fails or the request cannot be built.
     */
    public static void get_gym_schedule(final String namespace, final String email, final ICallback handler)
    {
        try
        {
            JSONObject json_obj = new JSONObject();
            json_obj.put(GR_NAMESPACE, namespace);

            // from today until 31 days ahead
            Calendar cal_from = Calendar.getInstance();
            // reset the Calendar fields, we need this date as 00:00
            reset_calendar(cal_from);
            Date dt_from = cal_from.getTime();

            Calendar cal_to = Calendar.getInstance();
            reset_calendar(cal_to);
            // Days are added after the reset, so the end stays at midnight. For example, a call
            // made at 14:30 asks for midnight today through midnight of the day 31 days later.
            cal_to.add(Calendar.DATE, 31);
            Date dt_to = cal_to.getTime();

            String date_to = VisualEffectsService.date_time_to_gym_realm_string(dt_to);
            String date_from = VisualEffectsService.date_time_to_gym_realm_string(dt_from);

            json_obj.put(DATE_FROM, date_from);
            json_obj.put(DATE_TO, date_to);
            json_obj.put(EMAIL, email);
            // The request always asks for non-private schedules and passes -1 as the area id.
            json_obj.put(PRIVATE, false);
            json_obj.put(AREA_ID, -1);


            APIGateway ag = new APIGateway();

            String json = json_obj.toString();
            String url = GR_GET_SCHEDULE_BY_CLIENT;

            APIGateway.log_i(String.format("Getting sym schedule with json: %s", json));

            ag.post_json(json, url, new ICallback() {
                @Override
                public void async_operation_completed(Object result, Object userstate) {

                    // The caller's userstate is passed through here and on success, while the
                    // outer catch passes null instead.
                    if (result == null && handler != null)
                    {
                        handler.async_operation_completed(null, userstate);
                        return;
                    }

                    String res = (String)result;

                    APIGateway.log_i(String.format("Gym schedule: %s", res));

                    ArrayList<GymRealmDepartmentDTO> result_array = new ArrayList<GymRealmDepartmentDTO>();

                    // A reply that cannot be read as an array leaves json null, and the handler
                    // then receives an empty list rather than null.
                    JSONArray json = APIGateway.string_to_json_array(res);

                    if (json != null)
                    {
                        for (int i = 0 ; i < json.length() ; i++)
                        {
                            // The try sits inside the loop, so a bad entry is skipped and logged
                            // while the remaining entries are still parsed.
                            try
                            {
                                JSONObject json_schedule = json.getJSONObject(i);

                                GymRealmDepartmentDTO schedule = new GymRealmDepartmentDTO();

                                // The start time is read from the Date key and the end from
                                // DateEnd. An unparseable date throws and drops this entry.
                                Date schedule_start = VisualEffectsService.string_to_date(json_schedule.getString(DATE));
                                Date schedule_end = VisualEffectsService.string_to_date(json_schedule.getString(DATE_TO));

                                schedule.set_schedule_date_start(schedule_start);
                                schedule.set_schedule_date_end(schedule_end);

                                schedule.set_schedule_title(json_schedule.getString("Title"));

                                // Desc and Attending are optional and read only if present, while
                                // the other keys are required and throw when absent.
                                if (json_schedule.has("Desc"))
                                    schedule.set_schedule_description(json_schedule.getString("Desc"));

                                schedule.set_schedule_id(json_schedule.getInt("ID"));

                                String color_string = json_schedule.getString("Color");
                                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"
                                // and throws IllegalArgumentException otherwise, which the catch
                                // below turns into a skipped entry.
                                int color = Color.parseColor(color_string);

                                schedule.set_schedule_color(color);

                                schedule.set_max_clients(json_schedule.getInt("MaxClients"));
                                schedule.set_min_clients(json_schedule.getInt("MinClients"));

                                // getString turns a JSON null into the text "null", so that text
                                // is checked for along with a real null. In both cases the
                                // attendance count stays unset, and a non-numeric value makes
                                // parseInt throw and drops the entry.
                                String people_attending = json_schedule.getString("PeopleAttending");

                                if (people_attending != null && !people_attending.equals("null"))
                                    schedule.set_attending(Integer.parseInt(people_attending));

                                if (json_schedule.has("Attending"))
                                    schedule.set_schedule_attending(json_schedule.getBoolean("Attending"));

                                // listed only once every field has been read
                                result_array.add(schedule);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (handler != null)
                    {
                        // Reached for both an empty and a full result, so a non-null empty list
                        // means the reply came back but held no usable entries.
                        handler.async_operation_completed(result_array, userstate);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (handler != null)
            {
                handler.async_operation_completed(null, null);
            }
        }
    }

    /**
     * Posts the credentials with the email under the Name key and reports a Boolean. A null result
     * means the request failed or could not be built.
     */
    public static void validate_gym_realm_user (String email, String password, final String namespace, final ICallback handler)
    {
        try
        {
            JSONObject json_obj = new JSONObject();
            json_obj.put(GR_NAME, email);
            json_obj.put(GR_PASSWORD, password);
            json_obj.put(GR_NAMESPACE, namespace);

            String json = json_obj.toString();
            String url = GR_VALIDATE_USER;

            APIGateway ag = new APIGateway();


            ag.post_json(json, url, new ICallback() {
                @Override
                public void async_operation_completed(Object result, Object userstate) {

                    if (result == null && handler != null)
                    {
                        handler.async_operation_completed(null, userstate);
                        return;
                    }

                    // The match is exact and case-sensitive, so only a reply of exactly "true"
                    // counts as success: "True" or "true " give false.
                    Boolean success = result.toString().equals("true");

                    if (handler != null)
                    {
                        handler.async_operation_completed(success, userstate);
                    }
                }
            });

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (handler != null)
            {
                handler.async_operation_completed(null, null);
            }
        }
    }

    /**
     * Clears the stored credentials to empty strings and persists the info. Without an attached
     * info it only logs.
     */
    public static void logout_gym_realm_user(Business gr_business)
    {
        GymRealmInfo gr_info = gr_business.get_gym_realm_info();

        if (gr_info == null)
        {
            APIGateway.log_i("Error. No GR Info was present");
        }
        else
        {
            gr_info.set_gr_username("");
            gr_info.set_gr_password("");

            gr_info.persist();
        }
    }

    /**
     * Validates the credentials first and stores them only after success. The handler gets the
     * updated GymRealmInfo, or null when validation fails, the request fails or the business has
     * no info.
     */
    public static void login_gym_realm_user(final Business gr_business, final String email, final String password, final String namespace, final ICallback handler) {

        validate_gym_realm_user(email, password, namespace, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {

                // A null here covers a failed request, and a false covers rejected credentials.
                // Both fall through to the final else, so the handler cannot tell them apart.
                Boolean res = (Boolean) result;

                if (res != null && res) {
                    final GymRealmInfo gr_info = gr_business.get_gym_realm_info();

                    // Login never creates an info object. The business must already carry one, for
                    // example from download_gym_realm_business.
                    if (gr_info == null) {
                        APIGateway.log_i("Error. No GR Info was present");

                        if (handler != null) {
                            handler.async_operation_completed(null, null);
                        }
                    } else {
                        gr_info.set_gr_username(email);
                        gr_info.set_gr_password(password);
                        // The namespace is overwritten with the one used for login, so later calls
                        // that read it from this info target the gym just validated against.
                        gr_info.set_gr_namespace(namespace);

                        APIGateway.log_i(String.format("Persisting logged in user with username %s", email));

                        // Persisting before calling the handler means the credentials are already
                        // stored when the caller reacts.
                        gr_info.persist();

                        if (handler != null) {
                            handler.async_operation_completed(gr_info, null);
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.async_operation_completed(null, null);
                }
            }
        });
    }

    /**
     * Same flow as logout_gym_realm_user, except the credentials are set to null instead of empty
     * strings, so code reading them afterwards must handle both forms.
     */
    public static void logout_user(Business business)
    {
        GymRealmInfo gr_info = business.get_gym_realm_info();

        if (gr_info == null)
        {
            APIGateway.log_i("Error. No GR Info was present");
        }
        else
        {
            gr_info.set_gr_username(null);
            gr_info.set_gr_password(null);

            gr_info.persist();
        }
    }

    /**
     * Builds the user synchronously from whatever credentials the info holds. It returns null only
     * when the business has no info, not when nobody is logged in.
     */
    public static GymRealmUser get_logged_in_user(Business business)
    {
        GymRealmUser user;

        GymRealmInfo gr_info = business.get_gym_realm_info();

        if (gr_info == null)
        {
            APIGateway.log_i("Error. No GR Info was present");
            user = null;
        }
        else
        {
            user = GymRealmUser.create_from_info(gr_info);
        }

        return user;
    }


    /**
     * Fetches the client's services for a namespace and reports a list of GymRealmMembershipDTO,
     * which is never null.
     */
    public static void get_services(String user_email, String namespace, final ICallback handler)
    {
        // The email is URL-encoded because characters such as '@' or '+' would otherwise be
        // misread in the query string. The namespace is inserted as given.
        String url = String.format(GR_GET_CLIENT_SERVICES, namespace, APIGateway.url_encode(user_email));

        APIGateway ag = new APIGateway();

        ag.download_from_url(url, null, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {

                try
                {
                    String res = (String) result;

                    ArrayList<GymRealmMembershipDTO> services_list = new ArrayList<>();

                    JSONArray json = APIGateway.string_to_json_array(res);

                    if (json != null)
                    {
                        for (int i = 0 ; i < json.length() ; i++)
                        {
                            // A missing ServiceName or OriginalVisitsCount throws JSONException,
                            // which abandons the whole list and reports an empty one instead of
                            // the entries read so far.
                            JSONObject json_service = json.getJSONObject(i);

                            GymRealmMembershipDTO service = new GymRealmMembershipDTO();

                            service.set_service_name(json_service.getString("ServiceName"));
                            service.set_visits(json_service.getInt("OriginalVisitsCount"));

                            String date_string = json_service.getString("DateEnd");

                            // A bad end date only skips the date: the service is still added with
                            // no end date set.
                            try
                            {
                                Date date_end = VisualEffectsService.string_to_date(date_string);

                                service.set_date_end(date_end);
                            }
                            catch (ParseException ex)
                            {
                                ex.printStackTrace();
                            }

                            services_list.add(service);
                        }
                    }

                    if (handler != null)
                    {
                        handler.async_operation_completed(services_list, null);
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    if (handler != null)
                    {
                        handler.async_operation_completed(new ArrayList<GymRealmMembershipDTO>(), null);
                    }
                }
            }
        });
    }

    /**
     * Asks how many people are currently in the gym and always reports an Integer, falling back to
     * 0 on any failure.
     */
    public static void get_people_in_gym(final String namespace, final ICallback handler)
    {
        // GR_GET_PEOPLE_IN_GYM
        String url = String.format(GR_GET_PEOPLE_IN_GYM, namespace);

        APIGateway ag = new APIGateway();

        ag.download_from_url(url, null, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {

                String res = (String)result;

                APIGateway.log_i(String.format("Received result for people in gym: %s: %s", namespace, res));

                int count = 0;

                // A null or empty reply leaves the count at 0, and so does a non-numeric one,
                // after the exception is caught. A reply of "12" gives 12.
                if (res != null && !result.equals(""))
                {
                    try
                    {
                        count = Integer.parseInt(res);
                    }
                    catch (NumberFormatException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                if (handler != null)
                {
                    handler.async_operation_completed(count, null);
                }
            }
        });
    }

    /**
     * Lists the gyms under a namespace as DTOs holding only GymName and GymID. It uses the same
     * GetGyms endpoint as GR_API_GET_ALL_GYMS, but with the caller's namespace.
     */
    public static void get_gym_departments_with_namespace(final String namespace, final ICallback handler)
    {
        //GR_GET_GYM_DEPARTMENTS
        String url = String.format(GR_GET_GYM_DEPARTMENTS, namespace);

        APIGateway ag = new APIGateway();

        ag.download_from_url(url, null, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {

                try
                {
                    String res = (String) result;

                    ArrayList<GymRealmDepartmentDTO> res_list = new ArrayList<>();

                    JSONArray json = APIGateway.string_to_json_array(res);

                    if (json != null)
                    {
                        for (int i = 0 ; i < json.length() ; i++)
                        {
                            // One missing key throws and replaces the whole result with an empty
                            // list, so partial lists are never reported.
                            JSONObject json_department = json.getJSONObject(i);

                            GymRealmDepartmentDTO dto = new GymRealmDepartmentDTO();

                            dto.set_gym_name(json_department.getString("GymName"));
                            dto.set_gym_id(json_department.getString("GymID"));

                            res_list.add(dto);
                        }
                    }

                    if (handler != null)
                    {
                        handler.async_operation_completed(res_list, null);
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    if (handler != null)
                    {
                        handler.async_operation_completed(new ArrayList<GymRealmDepartmentDTO>(), null);
                    }
                }
            }
        });
    }

    /**
     * Lists the areas of one gym, with the name and AreaID of each. The gym id must be one
     * returned by get_gym_departments_with_namespace for the same namespace.
     */
    public static void get_gym_areas(final String namespace, final String gym_id, final ICallback handler)
    {
        String url = String.format(GR_GET_GYM_AREAS, namespace, gym_id);

        APIGateway ag = new APIGateway();

        ag.download_from_url(url, null, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {

                try
                {
                    String res = (String) result;

                    ArrayList<GymRealmDepartmentDTO> res_list = new ArrayList<>();

                    JSONArray json = APIGateway.string_to_json_array(res);

                    if (json != null)
                    {
                        for (int i = 0 ; i < json.length() ; i++)
                        {
                            JSONObject json_area = json.getJSONObject(i);

                            GymRealmDepartmentDTO dto = new GymRealmDepartmentDTO();

                            dto.set_area_name(json_area.getString("Name"));
                            dto.set_area_id(json_area.getString("AreaID"));

                            res_list.add(dto);
                        }
                    }

                    if (handler != null)
                    {
                        handler.async_operation_completed(res_list, null);
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    if (handler != null)
                    {
                        handler.async_operation_completed(new ArrayList<GymRealmDepartmentDTO>(), null);
                    }
                }
            }
        });
    }

    /**
     * Lists the visit types defined for a namespace, storing the id from VisitDefinitionID and the
     * default duration as text.
     */
    public static void get_gym_visits_with_namespace(final String namespace, final ICallback handler)
    {
        String url = String.format(GR_GET_GYM_VISITS, namespace);

        APIGateway ag = new APIGateway();

        ag.download_from_url(url, null, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {

                try
                {
                    String res = (String) result;

                    ArrayList<GymRealmDepartmentDTO> res_list = new ArrayList<>();

                    JSONArray json = APIGateway.string_to_json_array(res);

                    if (json != null)
                    {
                        for (int i = 0 ; i < json.length() ; i++)
                        {
                            JSONObject json_visit = json.getJSONObject(i);

                            GymRealmDepartmentDTO dto = new GymRealmDepartmentDTO();

                            dto.set_visit_name(json_visit.getString("VisitName"));
                            dto.set_visit_id(json_visit.getString("VisitDefinitionID"));
                            dto.set_visit_default_duration(json_visit.getString("Duration"));

                            res_list.add(dto);
                        }
                    }

                    if (handler != null)
                    {
                        handler.async_operation_completed(res_list, null);
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    if (handler != null)
                    {
                        handler.async_operation_completed(new ArrayList<GymRealmDepartmentDTO>(), null);
                    }
                }
            }
        });
    }

    /**
     * Lists instructors with the name and the id read from the Id key. These ids are what
     * book_schedule expects as instructor_id.
     */
    public static void get_gym_instructors_with_namespace(final String namespace, final ICallback handler)
    {
        String url = String.format(GR_GET_GYM_INSTRUCTORS, namespace);

        APIGateway ag = new APIGateway();

        ag.download_from_url(url, null, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {

                try
                {
                    String res = (String) result;

                    ArrayList<GymRealmDepartmentDTO> res_list = new ArrayList<>();

                    JSONArray json = APIGateway.string_to_json_array(res);

                    if (json != null)
                    {
                        for (int i = 0 ; i < json.length() ; i++)
                        {
                            JSONObject json_instructor = json.getJSONObject(i);

                            GymRealmDepartmentDTO dto = new GymRealmDepartmentDTO();

                            dto.set_instructor_name(json_instructor.getString("Name"));
                            dto.set_instructor_id(json_instructor.getString("Id"));

                            res_list.add(dto);
                        }
                    }

                    if (handler != null)
                    {
                        handler.async_operation_completed(res_list, null);
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    if (handler != null)
                    {
                        handler.async_operation_completed(new ArrayList<GymRealmDepartmentDTO>(), null);
                    }
                }
            }
        });
    }

    /**
     * Posts one booking and reports true only when the server replies with the text true.
     */
    public static void book_schedule(String email, Date date, String comments, String phone, String duration, String instructor_id, String visit_id, String area_id, String gym_id, final String namespace, final ICallback handler)
    {
        // A null namespace or email stops here with a null result, but only when a handler exists
        // to receive it.
        if ((namespace == null || email == null) && handler != null)
        {
            handler.async_operation_completed(null, null);
            return;
        }

        // The date is converted with the same formatter used for the schedule window, so the
        // server sees one date format across requests.
        String date_string = VisualEffectsService.date_time_to_gym_realm_string(date);

        try
        {
            JSONObject json = new JSONObject();
            json.put(EMAIL, email);
            json.put(DATE, date_string);
            json.put(GR_NAMESPACE, namespace);
            json.put(TELEPHONE, phone);
            json.put(DURATION, duration);
            json.put(INSTRUCTORID, instructor_id);
            json.put(AREAID, area_id);
            json.put(VISITID, visit_id);
            json.put(GYMID, gym_id);
            // The caller's comments are sent under the Text key and the phone under Telephone.
            json.put(TEXT, comments);

            String url = GR_BOOK_SCHEDULE;

            APIGateway ag = new APIGateway();

            ag.post_json(json.toString(), url, new ICallback() {
                @Override
                public void async_operation_completed(Object result, Object userstate) {

                    String res = (String)result;
                    APIGateway.log_i(String.format("Result, received from GymRealm for booking: %s", res));

                    // Boolean.valueOf is case-insensitive and gives false for null, so "true" or
                    // "TRUE" count as success, while "false", an error body or a failed request
                    // all report false.
                    Boolean bool_res = Boolean.valueOf(res);

                    if (handler != null)
                    {
                        handler.async_operation_completed(bool_res, null);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            handler.async_operation_completed(Boolean.FALSE, null);
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the client's past visits as DTOs holding the visit date and name. The handler gets
     * null when the namespace or email is missing.
     */
    public static void get_client_visits(final String namespace, final String email, final ICallback handler)
    {
        if ((namespace == null || email == null) && handler != null)
        {
            handler.async_operation_completed(null, null);
            return;
        }

        // The email comes first because the template lists email before namespace.
        String url = String.format(GR_GET_CLIENT_VISITS, APIGateway.url_encode(email), namespace);

        APIGateway ag = new APIGateway();

        ag.download_from_url(url, null, new ICallback() {
            @Override
            public void async_operation_completed(Object result, Object userstate) {

                String res = (String)result;

                APIGateway.log_i(String.format("Client past visits result: %s", res));

                ArrayList<GymRealmDepartmentDTO> res_list = new ArrayList<>();

                // A null or non-array reply leaves json null, and the handler then gets an empty
                // list.
                JSONArray json = APIGateway.string_to_json_array(res);

                if (json != null)
                {
                    for (int i = 0 ; i < json.length() ; i++)
                    {
                        try
                        {
                            JSONObject json_visit = json.getJSONObject(i);

                            GymRealmDepartmentDTO dto = new GymRealmDepartmentDTO();

                            // The date is read from the Data key. A missing key or an unparseable
                            // date drops only this visit, thanks to the try inside the loop.
                            Date past_visit_date = VisualEffectsService.string_to_date(json_visit.getString("Data"));

                            dto.set_past_visit_date(past_visit_date);
                            dto.set_past_visit_name(json_visit.getString("VisitName"));

                            res_list.add(dto);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }

                if (handler != null)
                {
                    handler.async_operation_completed(res_list, null);
                }
            }
        });
    }

    /**
     * Posts the schedule's id, namespace and email to join an event. The handler gets true only
     * for an exact "true" reply and null when the request cannot be built.
     */
    public static void join_event(GymRealmDepartmentDTO schedule_event, final String namespace, final String email, final ICallback handler)
    {
        if ((namespace == null || email == null) && handler != null)
        {
            handler.async_operation_completed(null, null);
            return;
        }

        try
        {
            String url = GR_JOIN_EVENT2;

            JSONObject json_obj = new JSONObject();
            json_obj.put(GR_NAMESPACE, namespace);
            // The id comes from the DTO filled in by get_gym_schedule, so the event must be one
            // read from that reply.
            json_obj.put("Id", schedule_event.get_schedule_id());
            json_obj.put(EMAIL, email);

            APIGateway ag = new APIGateway();

            ag.post_json(json_obj.toString(), url, new ICallback() {
                @Override
                public void async_operation_completed(Object result, Object userstate) {

                    // Comparing from the literal side means a null result gives false instead of
                    // throwing.
                    Boolean success = "true".equals(result);

                    handler.async_operation_completed(success, null);

                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            handler.async_operation_completed(null, null);
        }
    }

    /**
     * Sends the namespace, schedule id and email both in the query string and in the JSON body to
     * leave an event. It reports success the same way join_event does.
     */
    public static void leave_event(GymRealmDepartmentDTO schedule_event, final String namespace, final String email, final ICallback handler)
    {
        if ((namespace == null || email == null) && handler != null)
        {
            handler.async_operation_completed(null, null);
            return;
        }

        try
        {
            // The id is formatted with %s, so its string form goes into the URL, and only the
            // email is URL-encoded.
            String url = String.format(GR_LEAVE_EVENT, namespace, schedule_event.get_schedule_id(), APIGateway.url_encode(email));

            JSONObject json_obj = new JSONObject();
            json_obj.put(GR_NAMESPACE, namespace);
            json_obj.put("Id", schedule_event.get_schedule_id());
            json_obj.put(EMAIL, email);

            APIGateway ag = new APIGateway();

            ag.post_json(json_obj.toString(), url, new ICallback() {
                @Override
                public void async_operation_completed(Object result, Object userstate) {

                    // Only a String result of exactly "true" counts as success.
                    Boolean success = "true".equals(result);

                    handler.async_operation_completed(success, null);

                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            handler.async_operation_completed(null, null);
        }
    }
}
