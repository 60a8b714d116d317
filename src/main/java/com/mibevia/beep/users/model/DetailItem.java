package com.mibevia.beep.users.model;

import com.mibevia.beep.DataItem;
import com.mibevia.beep.R;
import com.mibevia.beep.ResourceStrings;

/**
 * One row of the profile's details list: the contact's current name, phone or email, and the icon
 * the row offers (-1 for none).
 */
public class DetailItem {

    /** The kinds of detail; each lives in its own table and in one column of the contact row. */
    public enum MimeType {
        NAME("display_name", "names", R.string.detail_name, R.string.detail_name_label),
        PHONE("phone_number", "phones", R.string.detail_phone, R.string.detail_phone_label),
        // The contact row keeps the id of its default emails row, not the address.
        EMAIL("email_id", "emails", R.string.detail_email, R.string.detail_email_label);

        private final String columnName;
        private final String tableName;
        private final int titleRes;
        private final int labelRes;

        MimeType(String columnName, String tableName, int titleRes, int labelRes) {
            this.columnName = columnName;
            this.tableName = tableName;
            this.titleRes = titleRes;
            this.labelRes = labelRes;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getTableName() {
            return tableName;
        }

        public String getTitle() {
            return ResourceStrings.getString(titleRes);
        }

        public String getEditLabel() {
            return ResourceStrings.getString(labelRes);
        }

        public String getAddLabel() {
            return ResourceStrings.getString(labelRes);
        }
    }

    private final MimeType mimeType;
    private final int iconRes;
    private DataItem data;

    public DetailItem(MimeType mimeType, String value, int iconRes) {
        this.mimeType = mimeType;
        this.iconRes = iconRes;
        // The row's own value has no alternatives row id.
        this.data = new DataItem(value, mimeType, -1);
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public int getIconRes() {
        return iconRes;
    }

    public DataItem getData() {
        return data;
    }

    public void setData(DataItem data) {
        this.data = data;
    }
}
