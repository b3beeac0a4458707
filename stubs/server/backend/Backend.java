// Stand-in for the app's backend: its data (seeded from seed.json) and the actions of
// shared/backend-api.md. Used by the tests and the README's start command through BackendServer.
package backend;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all users, listings, bookings and uploads in in-memory maps built from the seed JSON, with
 * seed dates counted from today, and answers each request through handle, which dispatches on the
 * action field and wraps results as response, message and data. On one Backend, handle, upload and
 * the page methods are synchronized, so their calls run one at a time. handle also sets the shared
 * lang field that t reads to pick texts under key "1" or "2", and any exception becomes an
 * invalid_request failure. price fills in a booking's amounts when it is seeded, when it is added
 * and when an offer is accepted.
 */
class Backend {
    // The app sends booking dates as "dd MMMM yyyy - hh:mm a" in English.
    private static final DateTimeFormatter BOOKING_DATE = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("dd MMMM yyyy - hh:mm a").toFormatter(Locale.ENGLISH);
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] DAYS_AR = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};
    private static final String[] IMAGE_FIELDS = {"profile_image", "nic_front_image", "nic_selfie_image"};

    private final String url;
    private final JSONObject seed, settings;
    private final Map<String, JSONObject> users = new LinkedHashMap<>(), listings = new LinkedHashMap<>(),
            bookings = new LinkedHashMap<>(), vendors = new HashMap<>(), types = new LinkedHashMap<>(),
            makes = new LinkedHashMap<>(), features = new HashMap<>(), coupons = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1, nextBookingId = 1, nextUpload = 1;
    private String lang = "2";

    Backend(JSONObject seed, String url) throws Exception {
        this.seed = seed;
        this.url = url;
        settings = seed.getJSONObject("settings");
        index("users", "user_id", users);
        index("listings", "listing_id", listings);
        index("vendors", "vendor_id", vendors);
        index("car_types", "type_id", types);
        index("makes", "make_id", makes);
        index("features", "feature_id", features);
        JSONArray list = seed.getJSONArray("coupons");
        for (int i = 0; i < list.length(); i++) {
            coupons.put(list.getJSONObject(i).getString("coupon_code").toUpperCase(Locale.ROOT), list.getJSONObject(i));
        }
        for (String id : users.keySet()) {
            nextUserId = Math.max(nextUserId, Integer.parseInt(id) + 1);
            JSONArray history = users.get(id).getJSONArray("wallet_history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject h = history.getJSONObject(i);
                h.put("date", LocalDate.now().minusDays(h.optInt("days_ago")).format(DAY));
            }
        }
        // Seed bookings: dates are counted from today, prices worked out as for a new booking.
        list = seed.getJSONArray("bookings");
        for (int i = 0; i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            LocalDateTime start = LocalDate.now().plusDays(b.getInt("start_in_days")).atTime(10, 0);
            LocalDateTime end = b.optBoolean("is_lease") ? start.plusDays(b.getInt("lease_months") * 30L - 1) : start.plusDays(b.getInt("days"));
            b.put("start_date_time", start.format(BOOKING_DATE));
            b.put("end_date_time", end.format(BOOKING_DATE));
            b.put("vendor_id", listings.get(b.getString("listing_id")).getString("vendor_id"));
            price(b);
            b.put("paid_amount", b.optBoolean("paid") ? b.getDouble("billing_amount") : 0);
            b.put("payment_status", "ok");
            bookings.put(b.getString("booking_id"), b);
            nextBookingId = Math.max(nextBookingId, Integer.parseInt(b.getString("booking_id")) + 1);
        }
    }

    private void index(String name, String key, Map<String, JSONObject> into) throws Exception {
        JSONArray list = seed.getJSONArray(name);
        for (int i = 0; i < list.length(); i++) {
            into.put(list.getJSONObject(i).getString(key), list.getJSONObject(i));
        }
    }

    /** Answers one request of the app: `req` is the posted json field, `file` the uploaded part (or null). */
    synchronized JSONObject handle(JSONObject req, byte[] file) {
        lang = "1".equals(req.optString("language_id")) ? "1" : "2";
        try {
            switch (req.optString("action")) {
                case "get_app_settings": return appSettings();
                case "do_login": return doLogin(req);
                case "do_signup": return doSignup(req, file);
                case "verify_code": return verifyCode(req);
                case "resend_verify_code": return resendCode(req);
                case "send_forget_passowrd": return sendForgetPassword(req);
                case "update_forget_passowrd": return updateForgetPassword(req);
                case "do_logout": return doLogout(req);
                case "get_user_profile": return getUserProfile(req);
                case "do_update_user": return updateUser(req, file);
                case "get_pre_filter_data": return preFilterData();
                case "get_filterable_data": return search(req, false);
                case "get_leaseable_data": return search(req, true);
                case "get_make_models": return makeModels(req);
                case "get_listing_detail": return listingDetail(req);
                case "add_to_favorites": return favorite(req, true);
                case "remove_from_favorites": return favorite(req, false);
                case "get_favorite_cars": return favoriteCars(req);
                case "check_coupon": return checkCoupon(req);
                case "add_booking": return addBooking(req, false);
                case "add_leaseable_booking": return addBooking(req, true);
                case "cancel_checkout_booking": return cancelCheckout(req);
                case "accept_booking_offer": return acceptOffer(req);
                case "get_my_bookings": return myBookings(req);
                case "get_my_booking_detail": return bookingDetail(req);
                case "do_rate_to_booking_vendor": return rate(req);
                case "do_receive_car": return receiveCar(req);
                case "cancel_booking": return cancelBooking(req);
                default: return fail("invalid_request");
            }
        } catch (Exception e) {
            return fail("invalid_request");
        }
    }

    // ---- accounts ----

    // The settings the app caches at its start: country codes (names in both languages), VAT, default booking days.
    private JSONObject appSettings() throws Exception {
        JSONArray codes = new JSONArray(), seedCodes = seed.getJSONArray("country_codes");
        for (int i = 0; i < seedCodes.length(); i++) {
            JSONObject c = new JSONObject(seedCodes.getJSONObject(i).toString());
            JSONObject names = (JSONObject) c.remove("country_name");
            c.put("country_name_1", names.getString("1")).put("country_name_2", names.getString("2"))
                    .put("country_image", abs("images/flags/" + c.getString("country_code") + ".png"));
            codes.put(c);
        }
        // No translation overrides: the app's own string resources hold every text.
        JSONObject languageData = new JSONObject().put("1", new JSONObject()).put("2", new JSONObject());
        return ok("data_found", new JSONObject().put("country_codes", codes.toString())
                .put("vat_percent", settings.getString("vat_percent")).put("booking_day_range", settings.getString("booking_day_range"))
                .put("language_data", languageData.toString()));
    }

    private JSONObject doLogin(JSONObject req) throws Exception {
        String type = req.optString("login_type", "application");
        JSONObject u;
        if (type.equals("application")) {
            u = byNumber(req.optString("contact_number"));
            String password = req.optString("user_password");
            if (u == null || password.isEmpty() || !password.equals(u.optString("user_password"))) {
                return fail("invalid_login");
            }
        } else {
            u = bySocial(type, req.optString("reference_id"));
            if (u == null) {
                return fail("user_not_found");
            }
        }
        u.put("device_token", req.optString("device_token"));
        return ok("login_success", profile(u));
    }

    private JSONObject doSignup(JSONObject req, byte[] photo) throws Exception {
        String type = req.optString("login_type");
        if (type.isEmpty()) {
            type = "application";
        }
        if (byNumber(req.optString("contact_number")) != null
                || !type.equals("application") && bySocial(type, req.optString("reference_id")) != null) {
            return fail("user_already_exists");
        }
        String id = String.valueOf(nextUserId++);
        JSONObject u = new JSONObject();
        u.put("user_id", id);
        u.put("login_type", type);
        for (String k : new String[]{"reference_id", "profile_name", "email", "contact_number", "user_password",
                "country_code", "country_id", "date_of_birth", "device_token"}) {
            u.put(k, req.optString(k));
        }
        u.put("number_verified", "0");
        u.put("verification_code", code());
        u.put("user_balance", money(0));
        u.put("user_rating", 0);
        u.put("profile_image", photo == null ? "" : store(id, "profile_image", photo));
        for (String k : new String[]{"national_id", "nic_front_image", "nic_selfie_image", "company_name", "gender"}) {
            u.put(k, "");
        }
        u.put("favorites", new JSONArray());
        u.put("wallet_history", new JSONArray());
        users.put(id, u);
        return ok("signup_success", profile(u));
    }

    private JSONObject verifyCode(JSONObject req) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        if (u == null) {
            return fail("user_not_found");
        }
        if (!u.optString("verification_code").equals(req.optString("verification_code"))) {
            return fail("invalid_code");
        }
        u.put("number_verified", "1");
        return ok("code_verified", profile(u));
    }

    private JSONObject resendCode(JSONObject req) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        if (u == null) {
            return fail("user_not_found");
        }
        u.put("verification_code", code());
        return ok("code_sent", profile(u));
    }

    private JSONObject sendForgetPassword(JSONObject req) throws Exception {
        JSONObject u = byNumber(req.optString("contact_number"));
        if (u == null) {
            return fail("user_not_found");
        }
        u.put("temporary_code", code());
        return ok("code_sent", new JSONObject().put("temporary_code", u.getString("temporary_code")));
    }

    private JSONObject updateForgetPassword(JSONObject req) throws Exception {
        JSONObject u = byNumber(req.optString("contact_number"));
        if (u == null) {
            return fail("user_not_found");
        }
        if (u.optString("temporary_code").isEmpty() || !u.optString("temporary_code").equals(req.optString("temporary_code"))) {
            return fail("invalid_temporary_code");
        }
        u.remove("temporary_code");
        u.put("user_password", req.optString("user_password"));
        return ok("password_updated", null);
    }

    private JSONObject doLogout(JSONObject req) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        if (u == null) {
            // The app also treats this message as logged out.
            return fail("user_data_not_found");
        }
        u.put("device_token", "");
        return ok("logout_success", null);
    }

    private JSONObject getUserProfile(JSONObject req) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        return u == null ? fail("user_not_found") : ok("data_found", profile(u));
    }

    private JSONObject updateUser(JSONObject req, byte[] zip) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        if (u == null) {
            return fail("user_not_found");
        }
        String number = req.optString("contact_number");
        JSONObject owner = byNumber(number);
        if (owner != null && owner != u) {
            return fail("user_already_exists");
        }
        String password = req.optString("user_password");
        if (!password.isEmpty()) {
            if (!u.optString("user_password").equals(req.optString("old_user_password"))) {
                return fail("invalid_old_password");
            }
            u.put("user_password", password);
        }
        if (!number.isEmpty() && !number.equals(u.optString("contact_number"))) {
            // A new number has to be verified again.
            u.put("contact_number", number);
            u.put("number_verified", "0");
            u.put("verification_code", code());
        }
        for (String k : new String[]{"profile_name", "email", "national_id", "country_code", "country_id", "company_name"}) {
            u.put(k, req.optString(k));
        }
        for (String k : new String[]{"gender", "date_of_birth"}) {
            if (!req.optString(k).isEmpty()) {
                u.put(k, req.optString(k));
            }
        }
        if (zip != null) {
            // The zip holds info.json ({field: file name}) and the named images.
            Map<String, byte[]> files = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    String name = e.getName();
                    files.put(name.substring(name.lastIndexOf('/') + 1), in.readAllBytes());
                }
            }
            JSONObject info = new JSONObject(new String(files.get("info.json"), StandardCharsets.UTF_8));
            for (String field : IMAGE_FIELDS) {
                byte[] image = files.get(info.optString(field));
                if (image != null) {
                    u.put(field, store(u.getString("user_id"), field, image));
                }
            }
        }
        return ok("profile_updated", profile(u));
    }

    private JSONObject profile(JSONObject u) throws Exception {
        JSONObject p = new JSONObject();
        for (String k : new String[]{"user_id", "verification_code", "profile_name", "user_balance", "number_verified",
                "contact_number", "country_id", "email", "company_name", "national_id", "date_of_birth"}) {
            p.put(k, u.optString(k));
        }
        p.put("user_rating", u.optInt("user_rating"));
        for (String field : IMAGE_FIELDS) {
            p.put(field, abs(u.optString(field)));
        }
        p.put("is_nic_front_image_available", u.optString("nic_front_image").isEmpty() ? "0" : "1");
        p.put("is_nic_selfie_image_available", u.optString("nic_selfie_image").isEmpty() ? "0" : "1");
        // The settings screen shows these only when present.
        if (!u.optString("gender").isEmpty()) {
            p.put("gender", u.optString("gender"));
        }
        if (!u.optString("date_of_birth").isEmpty()) {
            LocalDate dob = LocalDate.parse(u.optString("date_of_birth"), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            p.put("formatted_date_of_birth", dob.format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH)));
        }
        return p;
    }

    private JSONObject byNumber(String number) {
        for (JSONObject u : users.values()) {
            if (!number.isEmpty() && number.equals(u.optString("contact_number"))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject bySocial(String type, String referenceId) {
        for (JSONObject u : users.values()) {
            if (!referenceId.isEmpty() && type.equals(u.optString("login_type")) && referenceId.equals(u.optString("reference_id"))) {
                return u;
            }
        }
        return null;
    }

    private String code() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private String store(String userId, String field, byte[] image) {
        String path = "images/users/" + userId + "_" + field + "_" + (nextUpload++) + ".jpg";
        uploads.put(path, image);
        return path;
    }

    synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    // ---- cars ----

    private JSONObject preFilterData() throws Exception {
        JSONArray carTypes = new JSONArray(), cities = new JSONArray(), makeList = new JSONArray(), years = new JSONArray();
        for (JSONObject t : types.values()) {
            carTypes.put(new JSONObject().put("type_id", t.getString("type_id")).put("type_title", t(t, "type_title"))
                    .put("app_type_image", abs(t.getString("image"))).put("app_hover_image", abs(t.getString("hover_image"))));
        }
        JSONArray seedCities = seed.getJSONArray("cities");
        for (int i = 0; i < seedCities.length(); i++) {
            JSONObject c = seedCities.getJSONObject(i);
            cities.put(new JSONObject().put("city_name", c.getString("city_name")).put("city_id", c.getString("city_id")));
        }
        for (JSONObject m : makes.values()) {
            makeList.put(new JSONObject().put("make_id", m.getString("make_id"))
                    .put("make_title_1", m.getJSONObject("title").getString("1")).put("make_title_2", m.getJSONObject("title").getString("2")));
        }
        Set<String> yearSet = new TreeSet<>(Comparator.reverseOrder());
        int min = Integer.MAX_VALUE, max = 0;
        for (JSONObject l : listings.values()) {
            yearSet.add(l.getString("vehicle_year"));
            min = Math.min(min, l.getInt("price_per_day"));
            max = Math.max(max, l.getInt("price_per_day"));
        }
        for (String y : yearSet) {
            years.put(y);
        }
        // The app reads each list with getString and caches the JSON text.
        JSONObject d = new JSONObject();
        d.put("car_types", carTypes.toString());
        d.put("car_years", years.toString());
        d.put("cities_list", cities.toString());
        d.put("make_list", makeList.toString());
        d.put("price_ranges", new JSONArray().put(String.valueOf(min)).put(String.valueOf(max)).toString());
        d.put("leasing_months", settings.getJSONArray("leasing_months").toString());
        return ok("data_found", d);
    }

    private JSONObject search(JSONObject req, boolean lease) throws Exception {
        Set<String> typeIds = new HashSet<>();
        JSONArray ids = req.optJSONArray("type_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!ids.optString(i).isEmpty()) {
                typeIds.add(ids.optString(i));
            }
        }
        int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
        String[] range = req.optString("price_range").split("-");
        if (range.length == 2) {
            min = Integer.parseInt(range[0].trim());
            max = Integer.parseInt(range[1].trim());
        }
        double lat = req.optDouble("latitude", 21.543486), lng = req.optDouble("longitude", 39.172989);
        Map<JSONObject, Double> distance = new HashMap<>();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject l : listings.values()) {
            int price = l.getInt("price_per_day");
            if (lease && !"1".equals(l.optString("is_leaseable"))
                    || !typeIds.isEmpty() && !typeIds.contains(l.getString("type_id"))
                    || !matches(req, "make_id", l) || !matches(req, "model_id", l) || !matches(req, "city_id", l)
                    || !req.optString("car_year").isEmpty() && !req.optString("car_year").equals(l.getString("vehicle_year"))
                    || price < min || price > max) {
                continue;
            }
            distance.put(l, km(lat, lng, l.getDouble("latitude"), l.getDouble("longitude")));
            found.add(l);
        }
        if (found.isEmpty()) {
            return fail("no_data_found");
        }
        Comparator<JSONObject> byDistance = Comparator.comparing(distance::get);
        Comparator<JSONObject> byPrice = Comparator.comparingDouble(l -> sortPrice(l, lease));
        switch (req.optString("sort_by")) {
            case "price_low_to_high": found.sort(byPrice); break;
            case "price_high_to_low": found.sort(byPrice.reversed()); break;
            case "user_class_a": found.sort(Comparator.comparing((JSONObject l) -> !"a".equals(vendorClass(l))).thenComparing(byDistance)); break;
            case "user_class_b": found.sort(Comparator.comparing((JSONObject l) -> !"b".equals(vendorClass(l))).thenComparing(byDistance)); break;
            default: found.sort(byDistance);
        }
        JSONArray data = new JSONArray();
        for (JSONObject l : found) {
            data.put(listing(l));
        }
        // Read by the app with getString and parsed again.
        return ok("data_found", data.toString());
    }

    private static boolean matches(JSONObject req, String key, JSONObject l) {
        return req.optString(key).isEmpty() || req.optString(key).equals(l.optString(key));
    }

    private static double sortPrice(JSONObject l, boolean lease) {
        return lease ? l.optJSONArray("monthly_lease_fee_structure").optDouble(0) : l.optDouble("price_per_day");
    }

    private String vendorClass(JSONObject l) {
        return vendors.get(l.optString("vendor_id")).optString("vendor_class");
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject makeModels(JSONObject req) throws Exception {
        JSONObject make = makes.get(req.optString("make_id"));
        if (make == null) {
            return fail("no_data_found");
        }
        JSONArray models = make.getJSONArray("models"), data = new JSONArray();
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            data.put(new JSONObject().put("model_id", m.getString("model_id"))
                    .put("model_title_1", m.getJSONObject("title").getString("1")).put("model_title_2", m.getJSONObject("title").getString("2")));
        }
        return ok("data_found", data);
    }

    /** A listing as the app's lists read it (shape L). */
    private JSONObject listing(JSONObject l) throws Exception {
        JSONObject o = new JSONObject();
        String id = l.getString("listing_id");
        JSONObject make = makes.get(l.getString("make_id")), vendor = vendors.get(l.getString("vendor_id"));
        for (String k : new String[]{"listing_id", "vendor_id", "type_id", "make_id", "model_id", "vehicle_year",
                "price_per_day", "price_per_week", "price_per_month", "actual_price_per_day", "monthly_lease_fee_structure",
                "vehicle_rating", "address", "latitude", "longitude", "city_id", "trip_count", "no_of_cars",
                "distance_per_day", "distance_per_week", "distance_per_month", "monthly_mileage_distance", "is_leaseable"}) {
            o.put(k, l.opt(k));
        }
        o.put("type_name", t(types.get(l.getString("type_id")), "type_title"));
        o.put("make_name", t(make, "title"));
        JSONArray models = make.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            if (models.getJSONObject(i).getString("model_id").equals(l.getString("model_id"))) {
                o.put("model_name", t(models.getJSONObject(i), "title"));
            }
        }
        o.put("color_name", t(l, "color_name"));
        o.put("vehicle_image", abs("images/cars/" + id + "_1.png"));
        o.put("thumb_image", abs("images/cars/" + id + "_thumb.png"));
        JSONArray cities = seed.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("city_id").equals(l.getString("city_id"))) {
                o.put("city_name", cities.getJSONObject(i).getString("city_name"));
            }
        }
        o.put("listing_status_code", "1");
        o.put("listing_status", t(seed, "listing_status"));
        o.put("vendor_class", vendor.getString("vendor_class"));
        o.put("vendor_class_text", t(seed.getJSONObject("vendor_classes"), vendor.getString("vendor_class")));
        JSONArray carFeatures = new JSONArray(), ids = l.getJSONArray("features");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject f = features.get(ids.getString(i));
            carFeatures.put(new JSONObject().put("facility_name", t(f, "name")).put("facility_image", abs(f.getString("image"))));
        }
        o.put("vehicle_features", carFeatures);
        return o;
    }

    private JSONArray images(JSONObject l) throws Exception {
        JSONArray images = new JSONArray();
        for (int i = 1; i <= l.getInt("images"); i++) {
            images.put(abs("images/cars/" + l.getString("listing_id") + "_" + i + ".png"));
        }
        return images;
    }

    private JSONObject listingDetail(JSONObject req) throws Exception {
        JSONObject l = listings.get(req.optString("listing_id"));
        if (l == null) {
            return fail("no_data_found");
        }
        JSONObject o = listing(l), u = users.get(req.optString("user_id"));
        for (String k : new String[]{"listing_code", "delivery_cost", "extra_mileage_price_structure", "one_time_setup_fee",
                "extra_mileage_distance", "monthly_mileage_price", "cost_per_day", "cost_per_month", "accident_penalty",
                "guarantee_amount", "additional_driver_charges", "insurance_type", "is_online_payment_enabled"}) {
            o.put(k, l.opt(k));
        }
        o.put("vehicle_images", images(l));
        o.put("description", t(l, "description"));
        double day = l.getDouble("price_per_day");
        o.put("weekly_percent", String.valueOf(Math.round((day - l.getDouble("price_per_week")) * 100 / day)));
        o.put("monthly_percent", String.valueOf(Math.round((day - l.getDouble("price_per_month")) * 100 / day)));
        o.put("is_listing_saveable", u != null && has(u.getJSONArray("favorites"), l.getString("listing_id")) ? "0" : "1");
        JSONArray hours = new JSONArray();
        String open = settings.getString("opening_time"), close = settings.getString("closing_time");
        for (int i = 0; i < 7; i++) {
            JSONObject slot = new JSONObject().put("opening_time", open).put("closing_time", close)
                    .put("formatted_opening_time", time12(open)).put("formatted_closing_time", time12(close));
            hours.put(new JSONObject().put("title", DAYS[i]).put("formatted_title", lang.equals("1") ? DAYS_AR[i] : DAYS[i])
                    .put("active_hours", new JSONArray().put(slot)));
        }
        o.put("working_hours", hours);
        o.put("share_url", abs("listing/" + l.getString("listing_id")));
        return ok("data_found", o);
    }

    private static String time12(String time) {
        return java.time.LocalTime.parse(time).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH));
    }

    private JSONObject favorite(JSONObject req, boolean add) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        if (u == null) {
            return fail("user_not_found");
        }
        String id = req.optString("listing_id");
        if (!listings.containsKey(id)) {
            return fail("no_data_found");
        }
        JSONArray favorites = u.getJSONArray("favorites"), kept = new JSONArray();
        for (int i = 0; i < favorites.length(); i++) {
            if (!favorites.getString(i).equals(id)) {
                kept.put(favorites.getString(i));
            }
        }
        if (add) {
            kept.put(id);
        }
        u.put("favorites", kept);
        return ok(add ? "added_to_favorites" : "removed_from_favorites", null);
    }

    private JSONObject favoriteCars(JSONObject req) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        if (u == null) {
            return fail("user_not_found");
        }
        JSONArray favorites = u.getJSONArray("favorites"), data = new JSONArray();
        for (int i = 0; i < favorites.length(); i++) {
            data.put(listing(listings.get(favorites.getString(i))));
        }
        return data.length() == 0 ? fail("no_data_found") : ok("data_found", data);
    }

    // ---- bookings ----

    private JSONObject checkCoupon(JSONObject req) throws Exception {
        String error = couponError(req.optString("coupon_code"));
        if (error != null) {
            return fail(error);
        }
        JSONObject c = coupons.get(req.optString("coupon_code").trim().toUpperCase(Locale.ROOT));
        return ok("coupon_applied", new JSONObject().put("applicable_on", c.getString("applicable_on"))
                .put("applied_amount", money(discount(c, req.optDouble("total_amount", 0)))));
    }

    private String couponError(String code) {
        JSONObject c = coupons.get(code.trim().toUpperCase(Locale.ROOT));
        if (c == null) {
            return "invalid_coupon";
        }
        return c.optString("expiry_date").compareTo(LocalDate.now().toString()) < 0 ? "coupon_expired" : null;
    }

    private static double discount(JSONObject c, double total) {
        double value = c.optDouble("discount_value");
        return "percent".equals(c.optString("discount_type")) ? Math.round(total * value) / 100.0 : Math.min(value, total);
    }

    private JSONObject addBooking(JSONObject req, boolean lease) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        if (u == null) {
            return fail("user_not_found");
        }
        JSONObject l = listings.get(req.optString("listing_id"));
        if (l == null || lease && !"1".equals(l.optString("is_leaseable"))) {
            return fail("no_data_found");
        }
        if (!req.optString("coupon_code").isEmpty() && couponError(req.optString("coupon_code")) != null) {
            return fail(couponError(req.optString("coupon_code")));
        }
        String id = String.valueOf(nextBookingId++);
        JSONObject b = new JSONObject();
        b.put("booking_id", id);
        b.put("user_id", u.getString("user_id"));
        b.put("listing_id", l.getString("listing_id"));
        b.put("vendor_id", l.getString("vendor_id"));
        b.put("status", 0);
        b.put("is_lease", lease);
        b.put("start_date_time", LocalDateTime.parse(req.getString("start_date_time"), BOOKING_DATE).format(BOOKING_DATE));
        b.put("end_date_time", LocalDateTime.parse(req.getString("end_date_time"), BOOKING_DATE).format(BOOKING_DATE));
        for (String k : new String[]{"payment_method", "another_location", "coupon_code", "address", "insurance_type",
                "is_extra_mileage_required", "is_additional_driver_required"}) {
            b.put(k, req.optString(k));
        }
        b.put("latitude", req.optDouble("latitude", 0));
        b.put("longitude", req.optDouble("longitude", 0));
        price(b);
        double billing = b.getDouble("billing_amount"), wallet = 0;
        if ("1".equals(req.optString("use_credit_first"))) {
            wallet = Math.min(u.optDouble("user_balance", 0), billing);
            if (wallet > 0) {
                wallet(u, -wallet, "Used for booking #" + id);
            }
        }
        b.put("paid_amount", wallet);
        // An online booking waits for its payment (pay-with-hyperpay.php) before it is listed.
        b.put("payment_status", "online".equals(b.getString("payment_method")) && billing > wallet ? "pending" : "ok");
        bookings.put(id, b);
        return ok("booking_added", new JSONObject().put("booking_id", id).put("formatted_booking_id", id)
                .put("billing_amount", money(billing)).put("net_amount", money(billing - wallet)));
    }

    /** Works out the booking's amounts from its listing, dates and options, as the app's summary does. */
    private void price(JSONObject b) throws Exception {
        JSONObject l = listings.get(b.getString("listing_id"));
        LocalDateTime start = LocalDateTime.parse(b.getString("start_date_time"), BOOKING_DATE);
        LocalDateTime end = LocalDateTime.parse(b.getString("end_date_time"), BOOKING_DATE);
        long days = Math.max(1, ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate()));
        double vatPercent = settings.optDouble("vat_percent", 0), rate, insurance = 0, delivery = 0, total;
        String[] leaseKeys = {"lease_setup_fee", "extra_mileage_price", "additional_driver_charges",
                "total_additional_driver_charges", "total_first_month_price", "total_per_month_price"};
        if (b.optBoolean("is_lease")) {
            int months = (int) Math.max(1, Math.round((days + 1) / 30.0));
            int index = 0;
            JSONArray leasingMonths = settings.getJSONArray("leasing_months");
            for (int i = 0; i < leasingMonths.length(); i++) {
                if (leasingMonths.getInt(i) == months) {
                    index = i;
                }
            }
            rate = l.getJSONArray("monthly_lease_fee_structure").getDouble(index);
            if ("full".equals(b.optString("insurance_type"))) {
                insurance = l.getDouble("cost_per_month");
            }
            double setup = l.getDouble("one_time_setup_fee");
            double mileage = "1".equals(b.optString("is_extra_mileage_required"))
                    ? l.getJSONArray("extra_mileage_price_structure").getDouble(index) * months : 0;
            double driver = "1".equals(b.optString("is_additional_driver_required")) ? l.getDouble("additional_driver_charges") : 0;
            total = (rate + insurance + driver) * months + setup + mileage;
            double perMonth = (rate + insurance + driver + mileage / months) * (1 + vatPercent / 100);
            double[] values = {setup, mileage, driver, driver * months, perMonth + setup * (1 + vatPercent / 100), perMonth};
            for (int i = 0; i < leaseKeys.length; i++) {
                b.put(leaseKeys[i], money(values[i]));
            }
            b.put("lease_duration", String.valueOf(months));
            b.put("monthly_lease_price", num(rate));
            b.put("total_insurance_amount", money(insurance * months));
            b.put("rent_key", "monthly_lease_price");
        } else {
            String key = days < 7 ? "price_per_day" : days < 30 ? "price_per_week" : "price_per_month";
            // An accepted offer replaces the listing's daily price.
            rate = b.has("offer_price") ? b.getDouble("offer_price") : l.getDouble(key);
            if (l.getString("insurance_type").contains("full")) {
                insurance = l.getDouble(days >= 30 ? "cost_per_month" : "cost_per_day");
            }
            if ("1".equals(b.optString("another_location"))) {
                delivery = l.getDouble("delivery_cost");
            }
            total = (rate + insurance) * days + delivery;
            for (String k : leaseKeys) {
                b.put(k, money(0));
            }
            b.put("lease_duration", "0");
            b.put("monthly_lease_price", "0");
            b.put("insurance_type", l.getString("insurance_type"));
            b.put("total_insurance_amount", money(insurance * days));
            b.put("rent_key", key);
        }
        double grand = total + total * vatPercent / 100;
        JSONObject c = coupons.get(b.optString("coupon_code").trim().toUpperCase(Locale.ROOT));
        double coupon = c == null ? 0 : discount(c, grand);
        b.put("total_booking_days", String.valueOf(days));
        b.put("rent_per_day", num(rate));
        b.put("cost_per_day", num(insurance));
        b.put("delivery_cost", money(delivery));
        b.put("is_deliverable_to_customer", "1".equals(b.optString("another_location")) ? 1 : 0);
        b.put("total_amount", money(total));
        b.put("vat_amount", money(grand - total));
        b.put("coupon_amount", money(coupon));
        b.put("billing_amount", money(grand - coupon));
    }

    private JSONObject cancelCheckout(JSONObject req) throws Exception {
        JSONObject b = ownBooking(req.optString("booking_id"), req.optString("customer_id"));
        if (b == null || !"pending".equals(b.optString("payment_status"))) {
            return fail("no_data_found");
        }
        bookings.remove(b.getString("booking_id"));
        refund(b);
        return ok("booking_cancelled", null);
    }

    private JSONObject acceptOffer(JSONObject req) throws Exception {
        JSONObject b = ownBooking(req.optString("booking_id"), req.optString("customer_id"));
        if (b == null || b.getInt("status") != 0) {
            return fail("no_data_found");
        }
        JSONArray offers = b.optJSONArray("offers");
        for (int i = 0; offers != null && i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            JSONObject l = listings.get(offer.getString("listing_id"));
            if (l.getString("listing_id").equals(req.optString("listing_id")) && l.getString("vendor_id").equals(req.optString("vendor_id"))) {
                b.put("listing_id", l.getString("listing_id"));
                b.put("vendor_id", l.getString("vendor_id"));
                b.put("offer_price", offer.getString("offer_price"));
                b.put("status", 1);
                b.remove("offers");
                price(b);
                return ok("offer_accepted", null);
            }
        }
        return fail("no_data_found");
    }

    private JSONObject myBookings(JSONObject req) throws Exception {
        JSONObject u = users.get(req.optString("user_id"));
        if (u == null) {
            return fail("user_not_found");
        }
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject b : bookings.values()) {
            if (b.getString("user_id").equals(u.getString("user_id")) && !"pending".equals(b.optString("payment_status"))) {
                own.add(b);
            }
        }
        own.sort(Comparator.comparing((JSONObject b) -> Integer.parseInt(b.optString("booking_id"))).reversed());
        JSONArray list = new JSONArray(), reasons = new JSONArray(), seedReasons = seed.getJSONArray("cancellation_reasons");
        for (JSONObject b : own) {
            list.put(bookingItem(b));
        }
        for (int i = 0; i < seedReasons.length(); i++) {
            JSONObject r = seedReasons.getJSONObject(i);
            reasons.put(new JSONObject().put("reason_id", r.getString("reason_id")).put("reason", t(r, "reason")));
        }
        // user_info and cancellation_reasons are read with getString.
        return ok("data_found", new JSONObject().put("user_info", profile(u).toString())
                .put("cancellation_reasons", reasons.toString()).put("my_bookings", list));
    }

    /** A booking as the bookings list reads it (shape B). */
    private JSONObject bookingItem(JSONObject b) throws Exception {
        JSONObject l = listings.get(b.getString("listing_id")), o = listing(l);
        int code = b.getInt("status");
        o.put("booking_id", b.getString("booking_id"));
        o.put("formatted_booking_id", b.getString("booking_id"));
        o.put("booking_status", t(seed.getJSONObject("booking_statuses"), String.valueOf(code)));
        o.put("booking_status_code", String.valueOf(code));
        o.put("formatted_delivery_start_date", LocalDateTime.parse(b.getString("start_date_time"), BOOKING_DATE).format(SHOWN_DATE));
        o.put("formatted_delivery_end_date", LocalDateTime.parse(b.getString("end_date_time"), BOOKING_DATE).format(SHOWN_DATE));
        o.put("rent_per_day", b.getString("rent_per_day"));
        o.put("rent_key", b.getString("rent_key"));
        o.put("monthly_lease_price", b.getString("monthly_lease_price"));
        o.put("is_listing_leaseable", b.optBoolean("is_lease") ? "1" : "0");
        for (String k : new String[]{"car_rating", "host_rating", "service_rating"}) {
            o.put(k, b.optInt(k));
        }
        o.put("vendor_profile_name", vendors.get(b.getString("vendor_id")).getString("profile_name"));
        // Delivered to the customer: the booking's point, else the car's own place.
        if ("1".equals(b.optString("another_location")) && b.optDouble("latitude", 0) != 0) {
            o.put("latitude", String.valueOf(b.getDouble("latitude")));
            o.put("longitude", String.valueOf(b.getDouble("longitude")));
        }
        return o;
    }

    private JSONObject bookingDetail(JSONObject req) throws Exception {
        JSONObject b = bookings.get(req.optString("booking_id"));
        if (b == null || !req.optString("user_id").isEmpty() && !b.getString("user_id").equals(req.optString("user_id"))) {
            return fail("no_data_found");
        }
        JSONObject l = listings.get(b.getString("listing_id")), v = vendors.get(b.getString("vendor_id")), o = bookingItem(b);
        o.put("booking_status_code", b.getInt("status"));
        o.put("latitude", Double.parseDouble(o.getString("latitude")));
        o.put("longitude", Double.parseDouble(o.getString("longitude")));
        for (String k : new String[]{"total_booking_days", "total_amount", "billing_amount", "vat_amount", "total_insurance_amount",
                "delivery_cost", "coupon_amount", "cost_per_day", "is_deliverable_to_customer", "insurance_type", "lease_duration",
                "lease_setup_fee", "extra_mileage_price", "additional_driver_charges", "total_additional_driver_charges",
                "total_first_month_price", "total_per_month_price"}) {
            o.put(k, b.opt(k));
        }
        double paid = b.optDouble("paid_amount", 0);
        o.put("customer_paid_amount", money(paid));
        o.put("remaining_amount", money(Math.max(0, b.getDouble("billing_amount") - paid)));
        o.put("guarantee_amount", l.opt("guarantee_amount"));
        o.put("accident_penalty", l.opt("accident_penalty"));
        o.put("vehicle_images", images(l));
        o.put("description", t(l, "description"));
        o.put("vendor_office_phone_number", v.getString("office_phone"));
        o.put("vendor_profile_image", abs(v.getString("profile_image")));
        JSONArray offers = new JSONArray(), seedOffers = b.optJSONArray("offers");
        for (int i = 0; b.getInt("status") == 0 && seedOffers != null && i < seedOffers.length(); i++) {
            JSONObject offer = seedOffers.getJSONObject(i), ol = listings.get(offer.getString("listing_id"));
            offers.put(listing(ol).put("offer_price", offer.getString("offer_price"))
                    .put("vendor_profile_name", vendors.get(ol.getString("vendor_id")).getString("profile_name")));
        }
        o.put("booking_offer_list", offers);
        return ok("data_found", o);
    }

    private JSONObject rate(JSONObject req) throws Exception {
        JSONObject b = ownBooking(req.optString("booking_id"), req.optString("user_id"));
        if (b == null || b.getInt("status") != 4) {
            return fail("no_data_found");
        }
        for (String k : new String[]{"car_rating", "host_rating", "service_rating"}) {
            b.put(k, Math.max(1, Math.min(5, req.getInt(k))));
        }
        b.put("booking_review", req.optString("booking_review"));
        b.put("remarks_for_zentavo", req.optString("remarks_for_zentavo"));
        b.put("status", 5);
        return ok("rating_saved", null);
    }

    private JSONObject receiveCar(JSONObject req) throws Exception {
        JSONObject b = ownBooking(req.optString("booking_id"), req.optString("user_id"));
        if (b == null || b.getInt("status") != 2) {
            return fail("no_data_found");
        }
        b.put("status", 3);
        return ok("car_received", null);
    }

    private JSONObject cancelBooking(JSONObject req) throws Exception {
        JSONObject b = ownBooking(req.optString("booking_id"), req.optString("user_id"));
        if (b == null) {
            return fail("no_data_found");
        }
        int status = b.getInt("status");
        if (status != 0 && status != 1 && status != 8) {
            return fail("booking_not_cancellable");
        }
        b.put("status", 9);
        b.put("cancel_reason_id", req.optString("reason_id"));
        refund(b);
        return ok("booking_cancelled", null);
    }

    private JSONObject ownBooking(String bookingId, String userId) {
        JSONObject b = bookings.get(bookingId);
        return b != null && b.optString("user_id").equals(userId) ? b : null;
    }

    /** What the customer paid for a booking goes back to the wallet. */
    private void refund(JSONObject b) throws Exception {
        double paid = b.optDouble("paid_amount", 0);
        if (paid > 0) {
            wallet(users.get(b.getString("user_id")), paid, "Refund for booking #" + b.getString("booking_id"));
            b.put("paid_amount", 0);
        }
    }

    private void wallet(JSONObject u, double amount, String text) throws Exception {
        u.put("user_balance", money(u.optDouble("user_balance", 0) + amount));
        u.getJSONArray("wallet_history").put(new JSONObject().put("date", LocalDate.now().format(DAY))
                .put("description", text).put("amount", money(amount)));
    }

    // ---- pages ----

    /** The payment page's answer for a booking: the name of the page it sends the WebView to. */
    synchronized String pay(String bookingId, String customerId, Set<String> paid) throws Exception {
        if (bookingId == null || bookingId.isEmpty()) {
            return "missing-booking-id.php";
        }
        if (customerId == null || customerId.isEmpty()) {
            return "missing-customer-id.php";
        }
        JSONObject b = ownBooking(bookingId, customerId);
        if (b == null) {
            return "invalid-booking-id.php";
        }
        if ("pending".equals(b.optString("payment_status"))) {
            if (!paid.contains(bookingId)) {
                return "transaction-failed.php";
            }
            b.put("payment_status", "ok");
            b.put("paid_amount", b.getDouble("billing_amount"));
        }
        return "hyperpay-success.php";
    }

    synchronized String walletPage(String userId) throws Exception {
        JSONObject u = users.get(userId == null ? "" : userId);
        if (u == null) {
            return "<p>User not found.</p>";
        }
        StringBuilder html = new StringBuilder("<p>Balance: SAR " + u.getString("user_balance") + "</p><table>");
        JSONArray history = u.getJSONArray("wallet_history");
        for (int i = history.length() - 1; i >= 0; i--) {
            JSONObject h = history.getJSONObject(i);
            html.append("<tr><td>").append(h.getString("date")).append("</td><td>").append(h.getString("description"))
                    .append("</td><td>").append(h.getString("amount")).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    synchronized String listingTitle(String id) throws Exception {
        JSONObject l = listings.get(id);
        if (l == null) {
            return null;
        }
        lang = "2";
        JSONObject o = listing(l);
        return o.getString("make_name") + " " + o.getString("model_name") + " " + o.getString("vehicle_year");
    }

    // ---- helpers ----

    private String t(JSONObject o, String key) {
        JSONObject texts = o.optJSONObject(key);
        return texts == null ? o.optString(key) : texts.optString(lang, texts.optString("2"));
    }

    private String abs(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : url + path;
    }

    private static boolean has(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : money(v);
    }

    private static JSONObject ok(String message, Object data) {
        return reply("success", message, data == null ? new JSONObject() : data);
    }

    private static JSONObject fail(String message) {
        return reply("failure", message, new JSONObject());
    }

    private static JSONObject reply(String response, String message, Object data) {
        try {
            return new JSONObject().put("response", response).put("message", message).put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
