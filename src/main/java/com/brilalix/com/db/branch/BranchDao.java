/*
 * Reads branch, district, region and feature records from a prebuilt SQLite file whose path
 * AppUtils resolves from the context stored by setContext, and maps the rows into BranchData,
 * RegionData and FeatureData. All queries share one static connection. getDatabase opens it
 * lazily, and each query's finally block calls closeDatabase, which closes it only while the
 * static autoClose flag is true. Mapping a branch row runs a nested feature query on that same
 * connection, so autoClose is cleared around it. Each query method returns an empty list, not
 * null, when no rows match or when it catches and logs an error.
 */
package com.brilalix.com.db.branch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FeatureData;
import com.brilalix.com.db.model.RegionData;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BranchDao {
    private static final String TAG = "b";

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static BranchDao instance = null;
    /**
     * One connection shared by every query. When it is null or closed, the next getDatabase call
     * reopens it.
     */
    private static SQLiteDatabase database = null;
    /**
     * Used only to resolve the database file path, and null until setContext is called.
     */
    private static Context appContext;

    /**
     * While false, closeDatabase leaves the shared connection open so that several queries can
     * reuse it. The flag is static, so the setting applies to every caller.
     */
    private static boolean autoClose = true;

    private BranchDao() {
        // do nothing here
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized BranchDao getInstance() {
        if (instance == null) {
            instance = new BranchDao();
        }
        return instance;
    }

    /**
     * Builds one BranchData from the cursor's current row, reading columns by name, then loads
     * that branch's features with a second query on the same connection. The cursor must already
     * sit on a row, and this method does not move it.
     */
    private BranchData cursorToBranch(Cursor cursor) {
        BranchData items = new BranchData();

        int id = cursor.getInt(cursor.getColumnIndex("id"));
        items.setId(id);
        items.setBocbranchid(cursor.getInt(cursor.getColumnIndex("bocbranchid")));
        items.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
        items.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
        // getColumnIndex returns -1 for a column missing from the result. Each coordinate pair is
        // therefore set only when both of its columns exist; otherwise the fields keep their
        // defaults.
        if (cursor.getColumnIndex("longtitude") != -1 && cursor.getColumnIndex("latitude") != -1) {
            items.setLongtitude(cursor.getDouble(cursor.getColumnIndex("longtitude")));
            items.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        }
        if (cursor.getColumnIndex("cnLongtitude") != -1 && cursor.getColumnIndex("cnLatitude") != -1) {
            items.setCnLongtitude(cursor.getDouble(cursor.getColumnIndex("cnLongtitude")));
            items.setCnLatitude(cursor.getDouble(cursor.getColumnIndex("cnLatitude")));
        }
        items.setNameEn(cursor.getString(cursor.getColumnIndex("name_en")));
        items.setNameZht(cursor.getString(cursor.getColumnIndex("name_zht")));
        items.setNameZhs(cursor.getString(cursor.getColumnIndex("name_zhs")));
        items.setAddressEn(cursor.getString(cursor.getColumnIndex("address_en")));
        items.setAddressZht(cursor.getString(cursor.getColumnIndex("address_zht")));
        items.setAddressZhs(cursor.getString(cursor.getColumnIndex("address_zhs")));
        items.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        items.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        items.setOfficehourEn(cursor.getString(cursor.getColumnIndex("officehour_en")));
        items.setOfficehourZht(cursor.getString(cursor.getColumnIndex("officehour_zht")));
        items.setOfficehourZhs(cursor.getString(cursor.getColumnIndex("officehour_zhs")));
        // A row counts as a branch only when its phone is non-empty. For example, a phone of "" or
        // null gives false.
        items.setIsBranch(items.getPhone() != null && !"".equals(items.getPhone()));

        // get features
        // The shared connection stays open here because the caller's cursor is still being read.
        boolean wasAutoClose = autoClose;
        // queryBranchFeatures calls closeDatabase in its finally block, and with the flag cleared
        // that call does nothing. The saved value is restored even if the query throws, and a
        // caller who had already set the flag to false keeps it false.
        autoClose = false;
        List<FeatureData> features;
        try {
            features = queryBranchFeatures(id + "");
        }
        finally {
            autoClose = wasAutoClose;
        }
        // queryBranchFeatures returns an empty list when the branch has no features, and in that
        // case the feature list is left unset.
        if (features != null && !features.isEmpty()) {
            items.setFeatureList(features);
        }

        return items;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Reopens the file whenever the cached connection is null or closed, so no caller can rely on
     * a connection across a closeDatabase call. The flags carry no create option, so the file must
     * already exist at the path.
     */
    public static SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return database;
    }

    public static void closeDatabase() {
        // After a successful close the reference is set to null, so the next getDatabase call
        // opens a fresh connection. If close throws, the error is logged and the reference is
        // kept; getDatabase reopens it only once isOpen reports false.
        if (database != null && autoClose) {
            try {
                database.close();
                database = null;
            }
            catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
    }

    private static boolean isValid(String str) {
        return true;
    }

    private static String getDatabasePath() {
    	return AppUtils.getInstance().getBranchDbPath(appContext);
    }

    /**
     * Search branches of a district by bocbranchids
     */
    public List<BranchData> queryBranchesByRegion(RegionData district, ArrayList<String> bocbranchids) {
        String districtId = district.getId() + "";
        List<BranchData> branches = new ArrayList<BranchData>();

        // Runs one queryBranches call per id, each limited to this district, and concatenates the
        // results in id order. An id listed twice adds its branches twice. With autoClose on, the
        // connection is opened and closed for every id.
        for (String boc_id : bocbranchids) {
            HashMap<String, String> filter = new HashMap<String, String>();
            filter.put("bocbranchid", boc_id);
            filter.put("district_id", districtId);
            List<BranchData> districtBranches = queryBranches(filter);
            if (districtBranches != null) {
                branches.addAll(districtBranches);
            }
        }

        return branches;
    }

    /**
     * Search by bocbranchid
     */
    public List<BranchData> queryBranchesByBocId(String bocbranchid) {
        HashMap<String, String> filter = new HashMap<String, String>();
        filter.put("bocbranchid", bocbranchid);
        return queryBranches(filter);
    }

    /**
     * Search by bocbranchid
     */
    public List<BranchData> queryBranchesByBocIds(ArrayList<String> bocbranchids) {
        List<BranchData> branches = new ArrayList<BranchData>();

        // Each id is a separate query, and results are appended in the order the ids are given.
        for (String boc_id : bocbranchids) {
            List<BranchData> boc_branches = queryBranchesByBocId(boc_id);
            if (boc_branches != null) {
                branches.addAll(boc_branches);
            }
        }

        return branches;
    }

    /**
     * Search branches
     */
    public List<BranchData> queryBranches(HashMap<String, String> filter) {
        // Each filter key is written into the SQL text as a column name, and the conditions are
        // joined with and. Each value is bound as a parameter in the same order. For example,
        // {district_id: "3", bocbranchid: "12"} gives " where " plus two column=? tests in the
        // map's iteration order, with args holding "3" and "12" in that order. A null filter adds
        // no where clause and selects every branch.
        String whereClause = "";
        List<String> params = new LinkedList<String>();

        if (filter != null) {
            Iterator<String> keySetIt = filter.keySet().iterator();

            whereClause = " where ";

            while (keySetIt.hasNext()) {
                String key = keySetIt.next();
                String value = filter.get(key);
                whereClause += key + "=?";
                params.add(value);

                if (keySetIt.hasNext()) {
                    whereClause += " and ";
                }
            }
        }

        String[] args = params.toArray(new String[params.size()]);

        // Rows come back sorted by district and then by id.
        final String sql = "select * from Branch" + whereClause + " order by district_id, id";

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, args);
            if (cursor != null) {
                List<BranchData> list = new ArrayList<BranchData>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        BranchData branch = cursorToBranch(cursor);
                        list.add(branch);
                    } while (cursor.moveToNext());
                }
                // When no rows match, or an exception is caught, execution falls through to the
                // new empty list at the end, so callers get a non-null list.
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            // This runs on every path, including the early return, so the cursor is released and
            // the connection is closed whenever autoClose allows.
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }
        return new ArrayList<BranchData>();
    }

    /**
     * Search branches
     */
    public List<BranchData> searchBranches(HashMap<String, String> filter, List<String> bocbranchids) {
        // Unlike queryBranches, the where clause is built only from entries with a non-empty
        // value. A null filter, or one holding only empty values, adds no condition from the map.
        String whereClause = "";
        List<String> params = new LinkedList<String>();

        if (filter != null) {
            Iterator<String> keySetIt = filter.keySet().iterator();

            while (keySetIt.hasNext()) {
                String key = keySetIt.next();
                String value = filter.get(key);

                // The key "keyword" is not a column. It expands into six like tests over the names
                // and addresses in all three languages, joined with or and wrapped in parentheses.
                // For the value mall, params gain six copies of %mall%, one for each placeholder.
                if ("keyword".equals(key) && !"".equals(value)) {
                    ArrayList<String> fields = new ArrayList<String>();
                    fields.add("name_zhs");
                    fields.add("name_zht");
                    fields.add("name_en");
                    fields.add("address_zhs");
                    fields.add("address_zht");
                    fields.add("address_en");

                    String fieldFilterStr = "";
                    for (String field : fields) {
                        fieldFilterStr += ("".equals(fieldFilterStr) ? "" : " or ") + field + " like ?";

                        // system will escape the params automatically
                        params.add("%" + value + "%");
                    }
                    whereClause += ("".equals(whereClause) ? " where " : " and ") + "(" + fieldFilterStr + ")";

                }
                else if (!"".equals(key) && !"".equals(value)) {
                    // not keyword filter
                    // update sql
                    whereClause += ("".equals(whereClause) ? " where " : " and ") + key + "=?";
                    // Other keys become column=? tests, and their value is appended right after so
                    // the args stay aligned with the placeholders in text order.
                    params.add(value);
                }

            }
        }

        // bocbranchids condition
        if (bocbranchids != null && bocbranchids.size() > 0) {
            // This starts with where or and, depending on whether the filter wrote a condition
            // before it. Any one of the ids matches.
            whereClause += ("".equals(whereClause) ? " where " : " and ") + "(";
            // Worked example: filter {district_id: "5"} with ids ["1", "2"] gives " where
            // district_id=? and (bocbranchid=? or bocbranchid=?)" and args ["5", "1", "2"].
            String bocIdConditions = "";
            for (String boc_id : bocbranchids) {
                bocIdConditions += ("".equals(bocIdConditions) ? "" : " or ") + "bocbranchid=?";
                params.add(boc_id);
            }
            whereClause += bocIdConditions + ")";
        }

        String[] args = params.toArray(new String[params.size()]);

        // Sorted by display_order, not by district and id as queryBranches sorts.
        final String sql = "select * from Branch" + whereClause + " order by display_order";

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, args);
            if (cursor != null) {
                List<BranchData> list = new ArrayList<BranchData>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        BranchData branch = cursorToBranch(cursor);
                        list.add(branch);
                    } while (cursor.moveToNext());
                }
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }
        return new ArrayList<BranchData>();
    }

    /**
     * Sets the static flag shared by all callers. Once it is set to false, the connection stays
     * open across queries until the flag is true again and closeDatabase runs.
     */
    public void setAutoClose(boolean autoCloseDB) {
        autoClose = autoCloseDB;
    }

    /**
     * Search branch by id
     */
    public List<BranchData> queryBranchById(String id) {
        HashMap<String, String> filter = new HashMap<String, String>();
        filter.put("id", id);
        return queryBranches(filter);
    }

    /**
     * Search by id
     */
    public List<BranchData> queryBranchesByIds(ArrayList<String> ids) {
        List<BranchData> branches = new ArrayList<BranchData>();

        // One queryBranchById call per id, with results appended in id order.
        for (String id : ids) {
            List<BranchData> boc_branches = queryBranchById(id);
            if (boc_branches != null) {
                branches.addAll(boc_branches);
            }
        }

        return branches;
    }

    /**
     * Search branches
     */
    public List<BranchData> searchBranchesByKeyword(String keyword) {
        String wheresStr = "";
        List<String> params = new LinkedList<String>();

        // A null or empty keyword adds no text condition, which leaves only the restriction to
        // featured branches.
        if (keyword != null && !"".equals(keyword)) {
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("name_zhs");
            fields.add("name_zht");
            fields.add("name_en");
            fields.add("address_zhs");
            fields.add("address_zht");
            fields.add("address_en");

            String fieldFilterStr = "";
            for (String field : fields) {
                fieldFilterStr += ("".equals(fieldFilterStr) ? "" : " or ") + field + " like ?";

                // system will escape the params automatically
                params.add("%" + keyword + "%");
            }
            wheresStr += fieldFilterStr;
        }

        String[] args = params.toArray(new String[params.size()]);

        // Returns only branches with at least one BranchFeature row. When keyword tests are
        // present, they are wrapped in parentheses so their or chain stays inside the and.
        final String sql = "select * from Branch where id in (select distinct branch_id from BranchFeature)" + ("".equals(wheresStr) ? "" : " and (" + wheresStr + ")") + " order by district_id, id";

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, args);
            if (cursor != null) {
                List<BranchData> list = new ArrayList<BranchData>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        BranchData branch = cursorToBranch(cursor);
                        list.add(branch);
                    } while (cursor.moveToNext());
                }
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }
        return new ArrayList<BranchData>();
    }

    public List<RegionData> queryDistrictsWithRegion() {
        StringBuilder builder = new StringBuilder();
        // Each row is a district joined to its region. The name columns get aliases because both
        // tables have name_en, name_zht and name_zhs, and reading by getColumnIndex needs distinct
        // labels. Rows are sorted by region and then by the district's display_order.
        builder.append("select d.id, d.region_id, d.name_en as district_name_en, ");
        builder.append("d.name_zht as district_name_zht, d.name_zhs as district_name_zhs, ");
        builder.append("r.name_en as region_name_en, r.name_zht as region_name_zht, r.name_zhs as region_name_zhs,d.display_order ");
        builder.append("from District d, Region r ");
        builder.append("where d.region_id = r.id ");
        builder.append("order by d.region_id, d.display_order");

        final String sql = builder.toString();

        Cursor cursor = null;
        try {
            // No parameters are bound, so null is passed as the argument array.
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                List<RegionData> list = new ArrayList<RegionData>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        RegionData item = new RegionData();
                        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        item.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
                        item.setDistrictNameEn(cursor.getString(cursor.getColumnIndex("district_name_en")));
                        item.setDistrictNameZht(cursor.getString(cursor.getColumnIndex("district_name_zht")));
                        item.setDistrictNameZhs(cursor.getString(cursor.getColumnIndex("district_name_zhs")));
                        item.setRegionNameEn(cursor.getString(cursor.getColumnIndex("region_name_en")));
                        item.setRegionNameZht(cursor.getString(cursor.getColumnIndex("region_name_zht")));
                        item.setRegionNameZhs(cursor.getString(cursor.getColumnIndex("region_name_zhs")));
                        item.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("display_order")));
                        list.add(item);

                    } while (cursor.moveToNext());
                }
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }
        return new ArrayList<RegionData>();
    }

    public List<BranchData> queryFeaturedBranchesByDistrict(String districtId) {
        // Returns the featured branches of one district, meaning those with at least one
        // BranchFeature row, sorted by display_order.
        final String sql = "select * from Branch where id in (select distinct branch_id from BranchFeature) and district_id = ? order by display_order";
        final String[] param = { districtId };

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, param);
            if (cursor != null) {
                List<BranchData> list = new ArrayList<BranchData>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        BranchData branch = cursorToBranch(cursor);
                        list.add(branch);
                    } while (cursor.moveToNext());
                }
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }
        return new ArrayList<BranchData>();
    }

    public List<FeatureData> queryHighlightFeatures() {
        // Returns only features whose id is in the fixed list written into the SQL text rather
        // than bound as a parameter, sorted by display order.
        final String sql = "select f.id, f.code, f.name_en, f.name_zht, f.name_zhs from Feature f " +
                "where id in(9,10,12) order by f.display_order";

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                List<FeatureData> list = new ArrayList<FeatureData>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        FeatureData item = new FeatureData();
                        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        item.setCode(cursor.getString(cursor.getColumnIndex("code")));
                        item.setNameEn(cursor.getString(cursor.getColumnIndex("name_en")));
                        item.setNameZht(cursor.getString(cursor.getColumnIndex("name_zht")));
                        item.setNameZhs(cursor.getString(cursor.getColumnIndex("name_zhs")));
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }
        return new ArrayList<FeatureData>();
    }

    /**
     * cursorToBranch calls this for every branch row while autoClose is cleared, so the
     * closeDatabase call in its finally block then leaves the shared connection open for the outer
     * cursor.
     */
    public List<FeatureData> queryBranchFeatures(String branchId) {
        // Links a branch's BranchFeature rows to feature rows by matching the feature code to
        // service_id, ordered by the feature's display_order and then by the per-branch order.
        // Because order is a SQL keyword, the column is quoted in brackets, a form SQLite accepts.
        final String sql = "select f.id, f.code, f.name_en, f.name_zht, f.name_zhs from BranchFeature bf, feature f where" +
                " f.code = bf.service_id and bf.branch_id = ? order by f.display_order, bf.[order]";
        final String[] param = { branchId };

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, param);
            if (cursor != null) {
                List<FeatureData> list = new ArrayList<FeatureData>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        FeatureData item = new FeatureData();
                        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        item.setCode(cursor.getString(cursor.getColumnIndex("code")));
                        item.setNameEn(cursor.getString(cursor.getColumnIndex("name_en")));
                        item.setNameZht(cursor.getString(cursor.getColumnIndex("name_zht")));
                        item.setNameZhs(cursor.getString(cursor.getColumnIndex("name_zhs")));
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }
        return new ArrayList<FeatureData>();
    }

    public List<FeatureData> queryAllFeatures() {
        // Lists every feature, sorted by display order, with the same column mapping as the other
        // feature queries.
        final String sql = "select f.id, f.code, f.name_en, f.name_zht, f.name_zhs " +
                "from Feature f order by f.display_order";

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                List<FeatureData> list = new ArrayList<FeatureData>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        FeatureData item = new FeatureData();
                        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        item.setCode(cursor.getString(cursor.getColumnIndex("code")));
                        item.setNameEn(cursor.getString(cursor.getColumnIndex("name_en")));
                        item.setNameZht(cursor.getString(cursor.getColumnIndex("name_zht")));
                        item.setNameZhs(cursor.getString(cursor.getColumnIndex("name_zhs")));
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                if (!list.isEmpty()) {
                    return list;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDatabase();
        }
        return new ArrayList<FeatureData>();
    }
}
