-- Every table and index of db5, made when missing; runs on each start.
-- Mirrors of the device's providers (same column names; short_number and score are the app's).
create table if not exists rawContacts(_id integer primary key, contact_id integer, display_name text,
    starred integer, deleted integer);
create table if not exists calls(_id integer primary key, number text, short_number text, countryiso text,
    date integer, duration integer, type integer, name text, new integer);
create index if not exists calls_short_number on calls(short_number);
create index if not exists calls_date on calls(date);
create table if not exists data(_id integer primary key, raw_contact_id integer, contact_id integer,
    mimetype text, data1 text, display_name text, is_primary integer, photo_uri text, photo_thumb_uri text,
    short_number text, score integer);
create index if not exists data_mimetype on data(mimetype);
-- The app's contacts; system_id is the device's contact id of an imported contact.
create table if not exists contacts(id integer primary key autoincrement, system_id integer unique,
    display_name text, phone_number text, email_id integer, image integer, slot integer,
    default_action integer default 1, score integer default 0);
-- A contact's names, phones and emails; data_id is the device's data row of an imported one.
create table if not exists names(id integer primary key autoincrement, contacts_id integer, data text,
    data_id integer unique);
create index if not exists names_contacts on names(contacts_id);
create table if not exists phones(id integer primary key autoincrement, contacts_id integer, data text,
    normalized text, data_id integer unique);
create index if not exists phones_normalized on phones(normalized);
create index if not exists phones_contacts on phones(contacts_id);
create table if not exists emails(id integer primary key autoincrement, contacts_id integer, data text,
    data_id integer unique);
create index if not exists emails_contacts on emails(contacts_id);
-- The app's call log: one row per call, linked to the contact that owns its number.
create table if not exists calls_2(id integer primary key, contacts_id integer, number text, normalized text,
    date integer, duration integer, type integer, geocoded_location text);
create index if not exists calls_2_contacts on calls_2(contacts_id);
create index if not exists calls_2_normalized on calls_2(normalized);
create index if not exists calls_2_date on calls_2(date);
create index if not exists calls_2_region on calls_2(geocoded_location);
-- Images: data is the image key (photos/<key>.png).
create table if not exists images(contacts_id integer, data integer, file_size integer, unique(contacts_id, data));
create table if not exists imagesKeys(hash integer, file_size integer, uri text unique);
create table if not exists vip(contacts_id integer, time_frame integer, missed_calls integer, type integer,
    unique(contacts_id, type));
create table if not exists blocked_phones(normalized text unique, phone text);
create table if not exists blocked_contacts(contacts_id integer unique);
create table if not exists blocked_regions(geocoded_location text unique);
-- Pending notifications, in the row shape of the notifications list.
create table if not exists notifications(message_type integer, call_date integer, phone_number text,
    normalized text, duration integer, type integer, geocoded_location text, id integer, display_name text,
    image integer, slot integer, default_action integer);
create index if not exists notifications_date on notifications(call_date);
