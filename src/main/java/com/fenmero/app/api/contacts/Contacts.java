/*
 * Bridges the device address book to callers that invoke named methods with a callback id and JSON
 * arguments: Contacts answers find, and the nested Contact answers save and remove. Each write
 * collects ContentProviderOperation objects into one list and hands it to a single applyBatch
 * call. find walks every aggregated contact and runs one Data query per field kind, building a map
 * for each. Results go back on the callback id through reply, sendEventWithResult or sendEvent
 * with an error code. Static helpers map JSON type names to the platform's integer type and
 * protocol codes and back, and load photo bytes from base64, HTTP, file or content sources.
 */
package com.fenmero.app.api.contacts;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.fenmero.app.api.core.ApiBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides access to the device's address book.
 */
public class Contacts extends ApiBase {
    /**
     * Built from the nested Contact class's simple name, so the tag text is the same for both API
     * classes in this document.
     */
    private static final String TAG = "Fenmero_" + Contact.class.getSimpleName();

    /**
     * Binds the name find to the find method, passing READ_CONTACTS as the permission array for
     * that entry; the lambda only forwards the callback id and JSON arguments.
     */
    public Contacts(Context brain) {
        super(brain);

        registerMethodWithArgNames("find", (callbackId, args) -> find(callbackId, args), new String[]{Manifest.permission.READ_CONTACTS});
    }

    /**
     * Saves and removes contacts.
     */
    public static class Contact extends ApiBase {

        /**
         * Registers remove and save without a per-method permission array, unlike find; this class
         * supplies its permission names through getDefaultArgNames below. Both handlers return
         * true on every path and report the outcome only through reply or sendEvent.
         */
        public Contact(Context brain) {
            super(brain);
            registerMethod(
                    "remove",
                    (callbackId, args) -> remove(callbackId, args)
            );
            registerMethod(
                    "save",
                    (callbackId, args) -> save(callbackId, args)
            );
        }

        /**
         * Delete a contact from the database.
         */
        private boolean remove(String callbackId, JSONObject args) {
            // The error code is staged in two steps: it starts as ILLEGAL_PARAMETER so a bad id
            // reports that, and once the id parses it becomes PERMISSION_DENIED, which is what a
            // SecurityException from the batch leaves in place because that catch is empty.
            String code = "ILLEGAL_PARAMETER";
            int id;
            try {
                // getInt throws when the id key is missing or its value cannot be read as a
                // number, which sends ILLEGAL_PARAMETER and ends the call before any provider
                // access.
                id = args.getInt("id");
                code = "PERMISSION_DENIED";
            } catch (Exception ex) {
                sendEvent(callbackId, code);
                return true;
            }

            try {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // A single delete on the raw contacts table, matched on _ID with the id passed as
                // a selection argument; the id is therefore a raw contact id, the same key save
                // uses for its updates.
                ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI).withSelection(RawContacts._ID + "=?", new String[]{String.valueOf(id)}).build());

                ContentResolver resolver = context.getContentResolver();
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                // reply runs only after applyBatch returns without throwing, so the caller hears
                // success only once the provider accepted the delete.
                reply(callbackId);

                return true;

            } catch (SecurityException ex) {
            } catch (Exception e) {
                code = "UNKNOWN_ERROR"; // 予期しない例外
            }

            // Reached from either catch: a SecurityException keeps PERMISSION_DENIED, any other
            // exception has set UNKNOWN_ERROR just above.
            sendEvent(callbackId, code);
            return true;
        }

        /**
         * Creates or rewrites one contact from the JSON arguments in a single batch. With no
         * usable id it inserts a new raw contact and attaches every data row to it by back
         * reference; with an id it updates the name row, deletes the existing rows of each listed
         * kind and inserts them again from args. Unreadable or missing keys are skipped one by one
         * rather than failing the call, so only the final applyBatch can produce an error event.
         */
        private boolean save(String callbackId, JSONObject args) {

            // 変数 ----------------------------------/
            Integer id = null;
            // isInsert is decided solely by whether id parsed; a present but non-numeric id falls
            // into the catch and is treated like no id, creating a new contact.
            boolean isInsert = false;

            try {
                id = args.getInt("id");

            } catch (Exception ex) {
            }

            if (id == null) {
                isInsert = true;
            }

            try {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                // displayName and the name parts pass through nullIfEmpty, so an empty string or a
                // JSON null is stored as a null column rather than as text.
                String displayName = null;
                try {
                    displayName = args.getString("displayName");
                    displayName = nullIfEmpty(displayName);
                } catch (Exception ex) {
                }

                String familyName = null;
                String givenName = null;
                String middleName = null;
                String honorificPrefix = null;
                String honorificSuffix = null;

                JSONObject name = null;
                try {
                    name = args.getJSONObject("name");
                } catch (Exception ex) {
                }

                // Without a name object every name part stays null; on update this still writes
                // nulls over the existing family, given, middle, prefix and suffix columns.
                if (name != null) {

                    try {
                        familyName = name.getString("familyName");
                        familyName = nullIfEmpty(familyName);
                    } catch (Exception ex) {
                    }

                    try {
                        givenName = name.getString("givenName");
                        givenName = nullIfEmpty(givenName);
                    } catch (Exception ex) {
                    }

                    try {
                        middleName = name.getString("middleName");
                        middleName = nullIfEmpty(middleName);
                    } catch (Exception ex) {
                    }

                    try {
                        honorificPrefix = name.getString("honorificPrefix");
                        honorificPrefix = nullIfEmpty(honorificPrefix);
                    } catch (Exception ex) {
                    }

                    try {
                        honorificSuffix = name.getString("honorificSuffix");
                        honorificSuffix = nullIfEmpty(honorificSuffix);
                    } catch (Exception ex) {
                    }
                }

                if (isInsert) {
                    // Once isInsert is set, id is reused as a batch index, not a contact id: 0
                    // points at the first operation in ops, the raw contact insert added next.
                    // withValueBackReference(key, 0) makes the provider fill the key with the _id
                    // that operation returned, so if that insert yields row 57, every later row
                    // gets raw_contact_id 57. The raw contact insert must therefore stay first in
                    // ops.
                    id = 0;

                    // Null account type and name create a raw contact tied to no sync account.
                    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());

                    // Phone.RAW_CONTACT_ID and Data.RAW_CONTACT_ID name the same raw_contact_id
                    // column, since both come from the shared data column definitions, so this
                    // back reference fills the name row's owner like the ones below.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, id);

                    builder.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                    builder.withValue(StructuredName.DISPLAY_NAME, displayName);
                    builder.withValue(StructuredName.FAMILY_NAME, familyName);
                    builder.withValue(StructuredName.GIVEN_NAME, givenName);
                    builder.withValue(StructuredName.MIDDLE_NAME, middleName);
                    builder.withValue(StructuredName.PREFIX, honorificPrefix);
                    builder.withValue(StructuredName.SUFFIX, honorificSuffix);
                    ops.add(builder.build());

                } else {
                    // Update path: the name row is updated in place by raw contact id and name
                    // MIME type, then every phone, email, IM, organization, note, nickname,
                    // birthday event, address and website row of that raw contact is deleted. The
                    // sections below rebuild those kinds only from args, so a kind absent from the
                    // request ends up empty after the save. Photo rows are not deleted here, and
                    // events other than birthdays are kept.
                    ops.add(ContentProviderOperation
                            .newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), StructuredName.CONTENT_ITEM_TYPE})
                            .withValue(StructuredName.DISPLAY_NAME, displayName)
                            .withValue(StructuredName.FAMILY_NAME, familyName)
                            .withValue(StructuredName.GIVEN_NAME, givenName)
                            .withValue(StructuredName.MIDDLE_NAME, middleName)
                            .withValue(StructuredName.PREFIX, honorificPrefix)
                            .withValue(StructuredName.SUFFIX, honorificSuffix)
                            .build()
                    );

                    // delete; phonenumber
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), Phone.CONTENT_ITEM_TYPE})
                            .build()
                    );

                    // delete;  email
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
                            .build()
                    );

                    // delete; ims
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE})
                            .build()
                    );

                    // delete; organization
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), Organization.CONTENT_ITEM_TYPE})
                            .build()
                    );

                    // delete; note
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), Note.CONTENT_ITEM_TYPE})
                            .build()
                    );

                    // delete; nickname
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), Nickname.CONTENT_ITEM_TYPE})
                            .build()
                    );

                    // delete; birthday
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=?", new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)})
                            .build()
                    );

                    // delete; address
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), StructuredPostal.CONTENT_ITEM_TYPE})
                            .build()
                    );

                    // delete; url
                    ops.add(ContentProviderOperation
                            .newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), Website.CONTENT_ITEM_TYPE})
                            .build()
                    );
                }

                // One variable holds each section's array in turn; it is set back to null before
                // each lookup so a failed getJSONArray leaves it null and the section is skipped
                // instead of reprocessing the previous array.
                JSONArray entities = null;

                //  ########################################
                //  phoneNumbers
                //  ########################################
                try {
                    // A missing key or a non-array value throws, leaving entities null and adding
                    // no phone rows.
                    entities = args.getJSONArray("phoneNumbers");
                } catch (Exception ex) {
                }

                if (entities != null) {
                    int i = 0;
                    int length = entities.length();

                    // Every section loop advances i by hand, so each early continue must increment
                    // it first or the loop would revisit the same element forever.
                    while (i < length) {
                        JSONObject entity = null;
                        String type = null;
                        String value = null;
                        int codeType = -1;

                        // 変数 ----------------------------------/
                        // obj
                        try {
                            // An element that is not a JSON object is skipped without affecting
                            // the rest of the array.
                            entity = entities.getJSONObject(i);
                        } catch (Exception ex) {
                            i++;
                            continue;
                        }

                        try {
                            // type and value are read without nullIfEmpty here, so an empty value
                            // string is written as an empty number rather than null.
                            type = entity.getString("type");
                        } catch (Exception ex) {
                        }

                        try {
                            value = entity.getString("value");
                        } catch (Exception ex) {
                        }

                        // Maps the JSON type name to a Phone type code: "mobile" gives
                        // TYPE_MOBILE, while an unknown name such as "car", an empty string or
                        // null gives -1 and selects the custom-label branch below.
                        codeType = phoneTypeCode(type);

                        // entity ----------------------------------/
                        try {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            // Insert rows point at the new raw contact through the back reference
                            // to operation 0; update rows carry the literal raw contact id parsed
                            // from args.
                            if (isInsert) {
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id);
                            } else {
                                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, id);
                            }

                            builder.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                            builder.withValue(Phone.NUMBER, value);
                            // A known code is stored directly. Otherwise TYPE 0, the platform's
                            // TYPE_CUSTOM, is written with the original text as LABEL, so type
                            // "car" is kept as a custom label "car"; a missing type stores a
                            // custom type with a null label.
                            if (codeType >= 0) {
                                builder.withValue(Phone.TYPE, codeType);
                            } else {
                                builder.withValue(Phone.TYPE, 0);
                                builder.withValue(Phone.LABEL, type);
                            }
                            // A failure while building this one row is swallowed, dropping only
                            // that entry; the rest of the batch is unaffected.
                            ops.add(builder.build());
                        } catch (Exception ex) {
                        }

                        i++;
                    }

                }

                //  ########################################
                //  emails
                //  ########################################
                entities = null;
                try {
                    // Emails follow the same per-element pattern as phone numbers, with
                    // emailTypeCode supplying the code.
                    entities = args.getJSONArray("emails");
                } catch (Exception ex) {
                }

                if (entities != null) {
                    int i = 0;
                    int length = entities.length();

                    while (i < length) {
                        JSONObject entity = null;
                        String type = null;
                        String value = null;
                        int codeType = -1;

                        // 変数 ----------------------------------/
                        // obj
                        try {
                            entity = entities.getJSONObject(i);
                        } catch (Exception ex) {
                            i++;
                            continue;
                        }

                        try {
                            type = entity.getString("type");
                        } catch (Exception ex) {
                        }

                        try {
                            value = entity.getString("value");
                        } catch (Exception ex) {
                        }

                        // Only "home", "work", "other" and "mobile" are recognised; any other name
                        // becomes a custom label in the branch below.
                        codeType = emailTypeCode(type);

                        // entity ----------------------------------/
                        try {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            if (isInsert) {
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id);
                            } else {
                                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, id);
                            }

                            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                            // Email.DATA is the column holding the address itself.
                            builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, value);
                            if (codeType >= 0) {
                                builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, codeType);
                            } else {
                                builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0);
                                builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, type);
                            }
                            ops.add(builder.build());
                        } catch (Exception ex) {
                        }

                        i++;
                    }
                }

                //  ########################################
                //  urls
                //  ########################################
                entities = null;
                try {
                    // Websites follow the same pattern; the JSON value goes into Website.URL.
                    entities = args.getJSONArray("urls");
                } catch (Exception ex) {
                }

                if (entities != null) {
                    int i = 0;
                    int length = entities.length();

                    while (i < length) {
                        JSONObject entity = null;
                        String type = null;
                        String value = null;
                        int codeType = -1;

                        // 変数 ----------------------------------/
                        // obj
                        try {
                            entity = entities.getJSONObject(i);
                        } catch (Exception ex) {
                            i++;
                            continue;
                        }

                        try {
                            type = entity.getString("type");
                        } catch (Exception ex) {
                        }

                        try {
                            value = entity.getString("value");
                        } catch (Exception ex) {
                        }

                        // urlTypeCode knows homepage, blog, profile, home, work, ftp and other;
                        // anything else is stored as a custom label.
                        codeType = urlTypeCode(type);

                        // entity ----------------------------------/
                        try {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            if (isInsert) {
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id);
                            } else {
                                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, id);
                            }

                            builder.withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
                            builder.withValue(Website.URL, value);
                            if (codeType >= 0) {
                                builder.withValue(Website.TYPE, codeType);
                            } else {
                                builder.withValue(Website.TYPE, 0);
                                builder.withValue(Website.LABEL, type);
                            }
                            ops.add(builder.build());
                        } catch (Exception ex) {
                        }

                        i++;
                    }

                }

                //  ########################################
                //  ims
                //  ########################################
                entities = null;
                try {
                    // IM entries put the service name in "type", which is mapped to a protocol
                    // rather than a type.
                    entities = args.getJSONArray("ims");
                } catch (Exception ex) {
                }

                if (entities != null) {
                    int i = 0;
                    int length = entities.length();

                    while (i < length) {
                        JSONObject entity = null;
                        String type = null;
                        String value = null;
                        int codeType = -1;

                        // 変数 ----------------------------------/
                        // obj
                        try {
                            entity = entities.getJSONObject(i);
                        } catch (Exception ex) {
                            i++;
                            continue;
                        }

                        try {
                            type = entity.getString("type");
                        } catch (Exception ex) {
                        }

                        try {
                            value = entity.getString("value");
                        } catch (Exception ex) {
                        }

                        // imProtocolCode returns -1 for an unknown or empty service name, e.g.
                        // "matrix" gives -1 and is kept as custom protocol text.
                        codeType = imProtocolCode(type);

                        // entity ----------------------------------/
                        try {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            if (isInsert) {
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id);
                            } else {
                                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, id);
                            }

                            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                            builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, value);
                            if (codeType >= 0) {
                                builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, codeType);

                            } else {
                                // -1 is the platform's PROTOCOL_CUSTOM value, which tells readers
                                // to take the service name from CUSTOM_PROTOCOL instead.
                                builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, -1);
                                builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, type);
                            }
                            // Every IM row is stored with TYPE_OTHER regardless of the request,
                            // since the JSON type is used for the protocol.
                            builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
                            ops.add(builder.build());
                        } catch (Exception ex) {
                        }

                        i++;
                    }
                }

                //  ########################################
                //  addresses
                //  ########################################
                entities = null;
                try {
                    // Each address object is split into the structured postal columns; every part
                    // passes through nullIfEmpty, so blank parts are stored as null.
                    entities = args.getJSONArray("addresses");
                } catch (Exception ex) {
                }

                if (entities != null) {
                    int i = 0;
                    int length = entities.length();

                    while (i < length) {
                        JSONObject entity = null;
                        String formatted = null;
                        String streetAddress = null;
                        String locality = null;
                        String region = null;
                        String postalCode = null;
                        String country = null;
                        String type = null;
                        int codeType = -1;

                        // 変数 ----------------------------------/
                        // obj
                        try {
                            entity = entities.getJSONObject(i);
                        } catch (Exception ex) {
                            i++;
                            continue;
                        }

                        try {
                            formatted = entity.getString("formatted");
                            formatted = nullIfEmpty(formatted);
                        } catch (Exception ex) {
                        }

                        try {
                            streetAddress = entity.getString("streetAddress");
                            streetAddress = nullIfEmpty(streetAddress);
                        } catch (Exception ex) {
                        }

                        try {
                            locality = entity.getString("locality");
                            locality = nullIfEmpty(locality);
                        } catch (Exception ex) {
                        }

                        try {
                            region = entity.getString("region");
                            region = nullIfEmpty(region);
                        } catch (Exception ex) {
                        }

                        try {
                            postalCode = entity.getString("postalCode");
                            postalCode = nullIfEmpty(postalCode);
                        } catch (Exception ex) {
                        }

                        try {
                            country = entity.getString("country");
                            country = nullIfEmpty(country);
                        } catch (Exception ex) {
                        }

                        try {
                            type = entity.getString("type");
                        } catch (Exception ex) {
                        }

                        // The type is not blanked by nullIfEmpty, so an empty type still yields -1
                        // from addressTypeCode and is written as a custom type with an empty
                        // label.
                        codeType = addressTypeCode(type);

                        // entity ----------------------------------/
                        try {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            if (isInsert) {
                                builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, id);
                            } else {
                                builder.withValue(StructuredPostal.RAW_CONTACT_ID, id);
                            }

                            builder.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                            // JSON keys differ from column names: locality goes to CITY,
                            // streetAddress to STREET, postalCode to POSTCODE and formatted to
                            // FORMATTED_ADDRESS.
                            builder.withValue(StructuredPostal.COUNTRY, country);
                            builder.withValue(StructuredPostal.CITY, locality);
                            builder.withValue(StructuredPostal.FORMATTED_ADDRESS, formatted);
                            builder.withValue(StructuredPostal.POSTCODE, postalCode);
                            builder.withValue(StructuredPostal.REGION, region);
                            builder.withValue(StructuredPostal.STREET, streetAddress);
                            if (codeType >= 0) {
                                builder.withValue(StructuredPostal.TYPE, codeType);
                            } else {
                                builder.withValue(StructuredPostal.TYPE, 0);
                                builder.withValue(StructuredPostal.LABEL, type);
                            }
                            ops.add(builder.build());
                        } catch (Exception ex) {
                        }

                        i++;
                    }
                }

                //  ########################################
                //  note
                //  ########################################
                String note = null;
                try {
                    // A note is added whenever the key holds any string, empty included, because
                    // it is not passed through nullIfEmpty; a missing key adds nothing.
                    note = args.getString("note");
                } catch (Exception ex) {
                }

                // On update the old note row was already deleted above, so omitting note clears
                // it; on insert no note row is created.
                if (note != null) {
                    try {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        if (isInsert) {
                            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, id);
                        } else {
                            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, id);
                        }

                        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                        builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
                        ops.add(builder.build());
                    } catch (Exception ex) {
                    }
                }

                //  ########################################
                //  ニックネーム
                //  ########################################
                String nickname = null;

                try {
                    // The nickname is handled like the note: any string present becomes a single
                    // Nickname row, and absence leaves none.
                    nickname = args.getString("nickname");
                } catch (Exception ex) {
                }

                if (nickname != null) {
                    try {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        if (isInsert) {
                            builder.withValueBackReference(Nickname.RAW_CONTACT_ID, id);
                        } else {
                            builder.withValue(Nickname.RAW_CONTACT_ID, id);
                        }

                        builder.withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
                        builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickname);
                        ops.add(builder.build());
                    } catch (Exception ex) {
                    }
                }

                String birthday = null;
                try {
                    // The birthday is stored as an Event row of TYPE_BIRTHDAY, matching the
                    // birthday-only delete done on update.
                    birthday = args.getString("birthday");
                } catch (Exception ex) {
                }

                if (birthday != null) {
                    try {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        if (isInsert) {
                            builder.withValueBackReference(Event.RAW_CONTACT_ID, id);
                        } else {
                            builder.withValue(Event.RAW_CONTACT_ID, id);
                        }

                        builder.withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                        builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                        // Slashes become dashes before storage, so input shaped YYYY/MM/DD is
                        // stored as YYYY-MM-DD; find reverses this when reading.
                        builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthday.replace("/", "-"));

                        ops.add(builder.build());
                    } catch (Exception ex) {
                    }
                }

                //  ########################################
                //  organizations
                //  ########################################
                entities = null;
                try {
                    // Organizations map the JSON "name" to COMPANY, "department" to DEPARTMENT and
                    // "title" to TITLE.
                    entities = args.getJSONArray("organizations");
                } catch (Exception ex) {
                }

                if (entities != null) {
                    int i = 0;
                    int length = entities.length();

                    while (i < length) {
                        JSONObject entity = null;
                        String type = null;
                        String title = null;
                        String dept = null;
                        String jobTitle = null;
                        int codeType = -1;

                        // 変数 ----------------------------------/
                        // obj
                        try {
                            entity = entities.getJSONObject(i);
                        } catch (Exception ex) {
                            i++;
                            continue;
                        }

                        try {
                            type = entity.getString("type");
                            // The type is blanked by nullIfEmpty so that an empty or JSON-null
                            // type reaches the default just below.
                            type = nullIfEmpty(type);
                        } catch (Exception ex) {
                        }

                        try {
                            title = entity.getString("name");
                            title = nullIfEmpty(title);
                        } catch (Exception ex) {
                        }

                        try {
                            dept = entity.getString("department");
                            dept = nullIfEmpty(dept);
                        } catch (Exception ex) {
                        }

                        try {
                            jobTitle = entity.getString("title");
                            jobTitle = nullIfEmpty(jobTitle);
                        } catch (Exception ex) {
                        }

                        // A missing organization type defaults to "work", so such entries get
                        // TYPE_WORK rather than a custom label.
                        if (type == null) {
                            type = "work";
                        }
                        // Only "work" and "other" map to codes; any other text is stored as a
                        // custom label with TYPE 0.
                        codeType = organizationTypeCode(type);

                        // entity ----------------------------------/
                        try {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            if (isInsert) {
                                builder.withValueBackReference(Organization.RAW_CONTACT_ID, id);
                            } else {
                                builder.withValue(Organization.RAW_CONTACT_ID, id);
                            }

                            builder.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, title);
                            builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, dept);
                            builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
                            if (codeType >= 0) {
                                builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, codeType);
                            } else {
                                builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 0);
                                builder.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, type);
                            }
                            ops.add(builder.build());
                        } catch (Exception ex) {
                        }

                        i++;
                    }
                }

                //  ########################################
                //  photos
                //  ########################################
                entities = null;
                try {
                    // Photo entries need both a type ("base64" or "url") and a value; entries
                    // lacking either are skipped.
                    entities = args.getJSONArray("photos");
                } catch (Exception ex) {
                }

                if (entities != null) {
                    int i = 0;
                    int length = entities.length();
                    // Shared across all photo elements so the old photo rows are deleted at most
                    // once per save, before the first new photo insert.
                    boolean photoReplaced = false;

                    while (i < length) {
                        JSONObject entity = null;
                        String type = null;
                        String value = null;
                        boolean isPret = false;

                        // 変数 ----------------------------------/
                        // obj
                        try {
                            entity = entities.getJSONObject(i);
                        } catch (Exception ex) {
                            i++;
                            continue;
                        }

                        try {
                            type = entity.getString("type");
                            type = nullIfEmpty(type);
                        } catch (Exception ex) {
                        }

                        try {
                            value = entity.getString("value");
                            value = nullIfEmpty(value);
                        } catch (Exception ex) {
                        }

                        try {
                            // pref is optional; when absent the photo row gets no IS_PRIMARY
                            // value.
                            isPret = entity.getBoolean("pref");
                        } catch (Exception ex) {
                        }

                        if (type == null || value == null) {
                            i++;
                            continue;
                        }

                        // photo ----------------------------------/
                        byte[] photo = null;
                        try {
                            // base64
                            if (type.equals("base64")) {
                                // Flag 0 is Base64.DEFAULT; malformed base64 throws
                                // IllegalArgumentException, which the catch below turns into a
                                // null photo.
                                photo = Base64.decode(value, 0);

                                // url
                            } else if (type.equals("url")) {
                                // http
                                if (value.startsWith("http")) {
                                    // Any value starting with "http" is fetched, so both http and
                                    // https URLs go through download; a non-200 response yields
                                    // null and the photo is skipped.
                                    photo = download(value);

                                    // file || content
                                } else {
                                    File file = null;

                                    // file
                                    if (value.startsWith("file:///")) {
                                        String path = value.substring(7);
                                        file = new File(path);

                                        // content
                                    } else if (value.startsWith("content://")) {
                                        // content URIs are resolved to a file path through the
                                        // provider's _data column, then read as a plain file.
                                        Uri uri = Uri.parse(value);
                                        file = new File(getFilePath(context, uri));
                                    }

                                    // A value with none of the recognised prefixes leaves file
                                    // null, so the stream constructor throws and the catch drops
                                    // the photo. The buffer is sized by available() and filled
                                    // with one read call; a read result below zero discards the
                                    // photo.
                                    FileInputStream fis = new FileInputStream(file);
                                    photo = new byte[fis.available()];
                                    if (fis.read(photo) < 0) {
                                        photo = null;
                                    }

                                    // close
                                    try {
                                        fis.close();
                                    } catch (IOException ignore) {
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure in decoding, downloading or file access leaves photo
                            // null, so the entity block below adds nothing for this element.
                            photo = null;
                        }

                        // entity ----------------------------------/
                        if (photo != null) {
                            // delete; photo. Only a photo read here replaces the old ones, as a
                            // photo URI that find gives cannot be read back.
                            if (!isInsert && !photoReplaced) {
                                ops.add(ContentProviderOperation
                                        .newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(id), Photo.CONTENT_ITEM_TYPE})
                                        .build()
                                );
                                photoReplaced = true;
                            }
                            try {
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                                if (isInsert) {
                                    builder.withValueBackReference(Photo.RAW_CONTACT_ID, id);
                                } else {
                                    builder.withValue(Photo.RAW_CONTACT_ID, id);
                                }

                                builder.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                                builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                                // Only a true pref marks the row primary with IS_PRIMARY 1;
                                // otherwise the column is left unset.
                                if (isPret) {
                                    builder.withValue(ContactsContract.Data.IS_PRIMARY, 1);
                                }
                                ops.add(builder.build());
                            } catch (Exception ex) {
                            }
                        }

                        i++;
                    }
                }

                // save
                ContentResolver resolver = context.getContentResolver();
                // All collected operations are applied in one applyBatch call; on insert the back
                // references to index 0 are resolved here.
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                reply(callbackId);
                return true;

            } catch (SecurityException ex) {
            } catch (Exception ex) {
                // Any non-security failure, including an OperationApplicationException from the
                // batch, ends with UNKNOWN_ERROR.
                sendEvent(callbackId, "UNKNOWN_ERROR");
                return true;
            }

            // Reached only after a SecurityException, since every other path returns earlier.
            sendEvent(callbackId, "PERMISSION_DENIED");
            return true;
        }

        @Override
        protected String[] getDefaultArgNames() {
            // Returns the read and write contacts permission names as this object's default
            // argument names.
            return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        }
    }


    // ##################################################################/
    // interface
    // ##########################################################/

    /**
     * Performs a contact search and returns the results.
     */
    private boolean find(String callbackId, JSONObject args) {

        // 変数 ----------------------------------/
        JSONArray fields = null;
        // filter is matched case-insensitively against a space-joined text of the selected fields;
        // multiple decides whether searching stops at the first match.
        String filter = null;
        boolean multiple = false;
        boolean findAll = false;

        // 引数一旦バラす
        try {
            // Each argument is optional; a missing or wrongly typed value keeps the default above.
            fields = args.getJSONArray("fields");
        } catch (Exception ignore) {
        }

        try {
            filter = args.getString("filter");
        } catch (Exception ignore) {
        }

        try {
            multiple = args.getBoolean("multiple");
        } catch (Exception ignore) {
        }

        // lower
        if (!TextUtils.isEmpty(filter)) {
            // Only the filter is lowercased here; the per-contact text is lowercased at comparison
            // time so the two sides match.
            filter = filter.toLowerCase();
        }

        // fields
        HashMap<String, String> fieldMap = new HashMap<String, String>();
        // A fields array whose first entry is "*" selects every field; otherwise each listed name
        // becomes a key in fieldMap.
        if (fields != null && fields.length() > 0) {

            // check all ----------------------------------/
            try {
                findAll = fields.getString(0).equals("*");
            } catch (Exception ignore) {
            }

            if (!findAll) {
                try {
                    for (int i = 0, l = fields.length(); i < l; i++) {
                        // Appending "" makes each key a new String; if any element cannot be read
                        // as a string the loop stops there, keeping only the names read so far.
                        fieldMap.put(fields.getString(i) + "", "yes");
                    }
                } catch (Exception ignore) {
                }
            }
        }

        // When no field name was collected and "*" was not given, the result defaults to ids only,
        // e.g. fields [] or missing gives entries with just id plus the always-present list keys.
        if (!findAll && fieldMap.size() < 1) {
            fieldMap.put("id", "yes");
        }

        // 変数 ----------------------------------/
        Cursor cursor = null;

        ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();
        ContentResolver resolver = null;

        // Shared by the phone, email, address, website, IM and organization loops below; each
        // assigns it before use.
        int type = -1;

        // 結合してフィルタ用に使用
        String filterValue = "";

        // start ----------------------------------/
        try {
            resolver = context.getContentResolver();
            // A null projection returns all columns of the aggregated contacts table; a
            // SecurityException here means READ_CONTACTS is not granted.
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        } catch (SecurityException ex) {
            sendEvent(callbackId, "PERMISSION_DENIED");
            return true;

        } catch (Exception ex) {
            sendEvent(callbackId, "UNKNOWN_ERROR");
            return true;
        }

        // contact ----------------------------------/
        if (cursor != null) {
            String cId = null;
            String displayName = null;

            // Every contact on the device is visited, with about a dozen Data queries per contact,
            // so cost grows with the whole address book, not with the result size.
            while (cursor.moveToNext()) {

                try {
                    // filterValue collects only the selected fields of the current contact, so the
                    // filter never matches on fields the caller did not request.
                    filterValue = "";


                    // 変数クリーン ----------------------------------/
                    HashMap<String, Object> obj = new HashMap<String, Object>();

                    // cId is the aggregated contact _ID; the Data queries below match it against
                    // CONTACT_ID, so rows from every raw contact joined into this contact are
                    // gathered.
                    cId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    if (findAll || fieldMap.containsKey("id")) {
                        obj.put("id", cId);
                        filterValue += " " + cId;
                    }

                    // displayName ※ nameはオブジェクトが用意されてるので。。。
                    displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (findAll || fieldMap.containsKey("displayName")) {
                        obj.put("displayName", displayName);
                        filterValue += " " + displayName;
                    }

                    // name ----------------------------------/
                    {
                        String familyName;
                        String givenName;
                        String middleName;
                        String honorificPrefix;
                        String honorificSuffix;

                        HashMap<String, Object> o = new HashMap<String, Object>();
                        // The name map is filled from each structured name row, later rows
                        // overwriting earlier ones, but it is attached only when name is selected.
                        Cursor infoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cId + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null, null);

                        // cursor
                        while (infoCursor.moveToNext()) {

                            // 変数 ----------------------------------/
                            familyName = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            givenName = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            middleName = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                            honorificPrefix = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                            honorificSuffix = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));

                            o.put("familyName", familyName);
                            o.put("givenName", givenName);
                            o.put("middleName", middleName);
                            o.put("honorificPrefix", honorificPrefix);
                            o.put("honorificSuffix", honorificSuffix);

                            if (findAll || fieldMap.containsKey("name")) {
                                filterValue += " " + familyName + " " + givenName + " " + middleName + " " + honorificPrefix + " " + honorificSuffix;
                                obj.put("name", o);
                            }
                        }
                        infoCursor.close();
                    }

                    // note ----------------------------------/
                    {
                        String note = null;
                        Cursor infoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cId + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'", null, null);
                        // Only the first note row is read, even if the contact has several.
                        if (infoCursor.moveToNext()) {
                            note = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                            if (findAll || fieldMap.containsKey("note")) {
                                obj.put("note", note);
                                filterValue += " " + note;
                            }
                        }
                        infoCursor.close();
                    }


                    // birthday
                    {
                        String birthday = null;
                        // The selection restricts events to TYPE_BIRTHDAY so anniversaries and
                        // other events are ignored.
                        Cursor infoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cId + " and " + ContactsContract.Data.MIMETYPE + " = '" + Event.CONTENT_ITEM_TYPE + "' and " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null, null);
                        if (infoCursor.moveToNext()) {
                            try {
                                birthday = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                if (findAll || fieldMap.containsKey("birthday")) {
                                    // Reverses the conversion done by save and appends a midnight
                                    // time, so a stored YYYY-MM-DD is returned as YYYY/MM/DD
                                    // 00:00:00; a null start date throws and the inner catch skips
                                    // the birthday.
                                    obj.put("birthday", birthday.replace("-", "/") + " 00:00:00");
                                    filterValue += " " + birthday;
                                }
                            } catch (Exception ex) {
                            }
                        }
                        infoCursor.close();
                    }

                    // phoneNumbers ----------------------------------/
                    {
                        String number = null;
                        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                        // Phone numbers use the Phone content URI, which already limits rows to
                        // the phone MIME type.
                        Cursor infoCursor = resolver.query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = " + cId, null, null);

                        // cursor
                        while (infoCursor.moveToNext()) {
                            // 変数 ----------------------------------/
                            HashMap<String, Object> o = new HashMap<String, Object>();
                            number = infoCursor.getString(infoCursor.getColumnIndex(Phone.NUMBER));
                            type = infoCursor.getInt(infoCursor.getColumnIndex(Phone.TYPE));

                            // type
                            String t = infoCursor.getString(infoCursor.getColumnIndex(Phone.LABEL));
                            // A positive type is mapped to its JSON name; type 0, the custom type,
                            // keeps the stored LABEL, e.g. a custom "car" phone comes back as type
                            // "car". A positive code unknown to phoneTypeName yields an empty
                            // type.
                            if (type > 0) {
                                t = phoneTypeName(type);
                            }

                            // entity
                            o.put("type", t);
                            o.put("value", number);
                            // pref is always false in results; the primary flag is not read back.
                            o.put("pref", false);

                            if (findAll || fieldMap.containsKey("phoneNumbers")) {
                                items.add(o);
                                filterValue += " " + number;
                            }
                        }

                        // The list key is always present, empty when phoneNumbers was not
                        // selected, because rows are only added to it when the field is requested.
                        // The email, address, website, IM and organization lists below behave the
                        // same.
                        obj.put("phoneNumbers", items);
                        infoCursor.close();
                    }

                    // emails ----------------------------------/
                    {
                        String email = null;
                        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                        Cursor infoCursor = resolver.query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = " + cId, null, null);

                        // cursor
                        while (infoCursor.moveToNext()) {
                            // 変数 ----------------------------------/
                            HashMap<String, Object> o = new HashMap<String, Object>();
                            email = infoCursor.getString(infoCursor.getColumnIndex(CommonDataKinds.Email.DATA));
                            // The email type follows the same rule as phones: positive codes
                            // become names, TYPE_CUSTOM keeps the stored label.
                            type = infoCursor.getInt(infoCursor.getColumnIndex(CommonDataKinds.Email.TYPE));

                            // type
                            String t = infoCursor.getString(infoCursor.getColumnIndex(CommonDataKinds.Email.LABEL));
                            if (type > 0) {
                                t = emailTypeName(type);
                            }

                            // entity
                            o.put("type", t);
                            o.put("value", email);
                            o.put("pref", false);

                            if (findAll || fieldMap.containsKey("emails")) {
                                items.add(o);
                                filterValue += " " + email;
                            }
                        }

                        obj.put("emails", items);
                        infoCursor.close();
                    }

                    // addresses ----------------------------------/
                    {
                        String formatted = null;
                        String streetAddress = null;
                        String locality = null;
                        String region = null;
                        String postalCode = null;
                        String country = null;

                        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                        Cursor infoCursor = resolver.query(StructuredPostal.CONTENT_URI, null, StructuredPostal.CONTACT_ID + " = " + cId, null, null);

                        // cursor
                        while (infoCursor.moveToNext()) {
                            // 変数 ----------------------------------/
                            HashMap<String, Object> o = new HashMap<String, Object>();

                            country = infoCursor.getString(infoCursor.getColumnIndex(StructuredPostal.COUNTRY));
                            locality = infoCursor.getString(infoCursor.getColumnIndex(StructuredPostal.CITY));
                            formatted = infoCursor.getString(infoCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
                            postalCode = infoCursor.getString(infoCursor.getColumnIndex(StructuredPostal.POSTCODE));
                            region = infoCursor.getString(infoCursor.getColumnIndex(StructuredPostal.REGION));
                            streetAddress = infoCursor.getString(infoCursor.getColumnIndex(StructuredPostal.STREET));
                            type = infoCursor.getInt(infoCursor.getColumnIndex(StructuredPostal.TYPE));

                            // type
                            String t = infoCursor.getString(infoCursor.getColumnIndex(StructuredPostal.LABEL));
                            if (type > 0) {
                                t = addressTypeName(type);
                            }

                            // entity
                            o.put("type", t);
                            o.put("pref", false);
                            o.put("formatted", formatted);
                            o.put("country", country);
                            // countryCode is always an empty string; no country code column is
                            // read.
                            o.put("countryCode", "");
                            o.put("postalCode", postalCode);
                            o.put("streetAddress", streetAddress);
                            o.put("region", region);
                            o.put("locality", locality);

                            if (findAll || fieldMap.containsKey("addresses")) {
                                items.add(o);
                                // Only the formatted address text takes part in filtering, not its
                                // separate parts.
                                filterValue += " " + formatted;
                            }
                        }

                        obj.put("addresses", items);
                        infoCursor.close();
                    }

                    // urls ----------------------------------/
                    {
                        String data1 = null;
                        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                        // Websites are read from the Data table by MIME type, taking URL, TYPE and
                        // LABEL from each row.
                        Cursor infoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cId + " and " + ContactsContract.Data.MIMETYPE + " = '" + Website.CONTENT_ITEM_TYPE + "'", null, null);

                        // cursor
                        while (infoCursor.moveToNext()) {
                            HashMap<String, Object> o = new HashMap<String, Object>();
                            data1 = infoCursor.getString(infoCursor.getColumnIndex(Website.URL));
                            type = infoCursor.getInt(infoCursor.getColumnIndex(Website.TYPE));
                            // type
                            String t = infoCursor.getString(infoCursor.getColumnIndex(Website.LABEL));
                            if (type > 0) {
                                t = urlTypeName(type);
                            }

                            // entity
                            o.put("type", t);
                            o.put("value", data1);
                            o.put("pref", false);
                            if (findAll || fieldMap.containsKey("urls")) {
                                items.add(o);
                                filterValue += " " + data1;
                            }
                        }

                        obj.put("urls", items);
                        infoCursor.close();
                    }

                    // nickname ----------------------------------/
                    {
                        String nickname = null;
                        Cursor infoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cId + " and " + ContactsContract.Data.MIMETYPE + " = '" + Nickname.CONTENT_ITEM_TYPE + "'", null, null);
                        // As with the note, only the first nickname row is returned.
                        if (infoCursor.moveToNext()) {
                            nickname = infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                            if (findAll || fieldMap.containsKey("nickname")) {
                                obj.put("nickname", nickname);
                                filterValue += " " + nickname;
                            }
                        }
                        infoCursor.close();
                    }

                    // im ----------------------------------/
                    {
                        String imValue = null;
                        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                        Cursor infoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cId + " and " + ContactsContract.Data.MIMETYPE + " = '" + CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'", null, null);

                        // cursor
                        while (infoCursor.moveToNext()) {

                            // 変数 ----------------------------------/
                            HashMap<String, Object> o = new HashMap<String, Object>();

                            imValue = infoCursor.getString(infoCursor.getColumnIndex(CommonDataKinds.Im.DATA));
                            // For IM the protocol column stands in for the type: a positive
                            // protocol is mapped to a service name, anything else takes the
                            // CUSTOM_PROTOCOL text.
                            type = infoCursor.getInt(infoCursor.getColumnIndex(CommonDataKinds.Im.PROTOCOL));


                            // type
                            String t = infoCursor.getString(infoCursor.getColumnIndex(CommonDataKinds.Im.CUSTOM_PROTOCOL));
                            if (type > 0) {
                                t = imProtocolName(type);
                            }

                            // entity
                            o.put("type", t);
                            o.put("value", imValue);
                            o.put("pref", false);

                            if (findAll || fieldMap.containsKey("ims")) {
                                items.add(o);
                                filterValue += " " + imValue;
                            }
                        }

                        obj.put("ims", items);
                        infoCursor.close();
                    }

                    // organization ----------------------------------/
                    {
                        String company = null;
                        String jobTitle = null;
                        String department = null;
                        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                        Cursor infoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cId + " and " + ContactsContract.Data.MIMETYPE + " = '" + Organization.CONTENT_ITEM_TYPE + "'", null, null);

                        // cursor
                        while (infoCursor.moveToNext()) {
                            // 変数 ----------------------------------/
                            HashMap<String, Object> o = new HashMap<String, Object>();

                            company = infoCursor.getString(infoCursor.getColumnIndex(Organization.COMPANY));
                            department = infoCursor.getString(infoCursor.getColumnIndex(Organization.DEPARTMENT));
                            jobTitle = infoCursor.getString(infoCursor.getColumnIndex(Organization.TITLE));
                            type = infoCursor.getInt(infoCursor.getColumnIndex(Organization.TYPE));

                            // type
                            String t = infoCursor.getString(infoCursor.getColumnIndex(Organization.LABEL));
                            if (type > 0) {
                                t = organizationTypeName(type);
                            }

                            // entity
                            o.put("type", t);
                            o.put("name", company);
                            o.put("department", department);
                            o.put("title", jobTitle);
                            o.put("pref", false);

                            if (findAll || fieldMap.containsKey("organizations")) {
                                items.add(o);
                                // Company, department and job title all join the filter text, so
                                // searching a company name finds its employees when organizations
                                // is selected.
                                filterValue += " " + company + " " + department + " " + jobTitle;
                            }
                        }

                        obj.put("organizations", items);
                        infoCursor.close();
                    }

                    // photos ----------------------------------/
                    // typeとuriが必要。
                    {
                        String photoUri = null;
                        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                        // Photos are returned for every contact, whatever fields were requested.
                        // Each row yields a url entry holding the photo URI, which save cannot
                        // read back as a file path.
                        Cursor infoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cId + " and " + ContactsContract.Data.MIMETYPE + " = '" + Photo.CONTENT_ITEM_TYPE + "'", null, null);
                        while (infoCursor.moveToNext()) {
                            HashMap<String, Object> o = new HashMap<String, Object>();
                            try {
                                // A row without a usable PHOTO_URI column makes this throw, and
                                // that single photo is skipped.
                                photoUri = infoCursor.getString(infoCursor.getColumnIndex(Photo.PHOTO_URI));
                                o.put("type", "url");
                                o.put("value", photoUri);
                                o.put("pref", false);
                                items.add(o);
                            } catch (Exception ex) {
                            }
                        }
                        obj.put("photos", items);
                        infoCursor.close();
                    }

                    // フィルタチェック ----------------------------------/
                    // paramあり
                    if (!TextUtils.isEmpty(filter)) {
                        // Matching is a plain substring test on the lowercased joined text, e.g.
                        // filter "smi" matches a selected family name "Smith".
                        if (filterValue.toLowerCase().contains(filter)) {
                            contacts.add(obj);
                            // Without multiple, the first matching contact ends the scan; with no
                            // filter the multiple flag has no effect and every contact is
                            // returned.
                            if (!multiple) {
                                break;
                            }
                        }

                        // paramなし
                    } else {
                        contacts.add(obj);
                    }

                } catch (Exception ex) {
                }
            }

            // cursorは必ず閉じる
            try {
                // Closing the main cursor runs after the loop, including after the early break; a
                // failure on one contact only skips that contact because its exception is caught
                // inside the loop.
                cursor.close();
            } catch (Exception ex) {
            }
        }

        // A null main cursor skips the loop, so the caller then receives an empty list rather than
        // an error.
        sendEventWithResult(callbackId, contacts);
        return true;
    }

    /**
     * Resolves a content URI to a file path through its _data column.
     */
    private static String getFilePath(Context ctx, Uri uri) throws Exception {
        // Asks the provider for the MediaStore _data column, which holds a file path for media
        // content URIs.
        String[] columns = {MediaStore.MediaColumns.DATA};
        Cursor cursor = ctx.getContentResolver().query(uri, columns, null, null, null);
        // A null cursor becomes a plain Exception, which save's photo catch turns into no photo.
        if (cursor == null) {
            throw new Exception();
        }

        // Only the first row is used; an empty result makes getString throw, which is also handled
        // by save's catch.
        cursor.moveToFirst();
        String filePath = cursor.getString(0);

        cursor.close();
        return filePath;
    }

    // ##########################################################/
    // convert
    // ##########################################################/

    /**
     * email
     *
     * @param code code
     */
    private static String emailTypeName(int code) {
        // Reverse of emailTypeCode; an unmatched code, such as the custom type 0, returns an empty
        // string, which find only reaches for positive codes.
        String type = "";
        switch (code) {
            // HOME
            case CommonDataKinds.Email.TYPE_HOME:
                type = "home";
                break;

            // WORK
            case CommonDataKinds.Email.TYPE_WORK:
                type = "work";
                break;

            // OTHER
            case CommonDataKinds.Email.TYPE_OTHER:
                type = "other";
                break;

            // MOBILE
            case CommonDataKinds.Email.TYPE_MOBILE:
                type = "mobile";
                break;
        }

        return type;
    }

    /**
     * email
     *
     * @param name typeName
     */
    private static int emailTypeCode(String name) {
        // Returns -1 for null, empty or unrecognised names; callers treat any negative result as a
        // custom label.
        int type = -1;
        if (TextUtils.isEmpty(name)) {
            return type;
        }

        switch (name) {
            // HOME
            case "home":
                type = CommonDataKinds.Email.TYPE_HOME;
                break;

            // WORK
            case "work":
                type = CommonDataKinds.Email.TYPE_WORK;
                break;

            // OTHER
            case "other":
                type = CommonDataKinds.Email.TYPE_OTHER;
                break;

            // MOBILE
            case "mobile":
                type = CommonDataKinds.Email.TYPE_MOBILE;
                break;
        }

        return type;
    }

    /**
     * phone
     *
     * @param code code
     */
    private static String phoneTypeName(int code) {
        // Maps phone codes to the JSON names used by phoneTypeCode, so a save followed by a find
        // returns the same name for these seven types; other codes such as the main number yield
        // "".
        String type = "";
        switch (code) {
            // HOME
            case CommonDataKinds.Phone.TYPE_HOME:
                type = "home";
                break;

            // WORK
            case CommonDataKinds.Phone.TYPE_WORK:
                type = "work";
                break;

            // OTHER
            case CommonDataKinds.Phone.TYPE_OTHER:
                type = "other";
                break;

            // MOBILE
            case CommonDataKinds.Phone.TYPE_MOBILE:
                type = "mobile";
                break;

            // FAX_WORK
            case CommonDataKinds.Phone.TYPE_FAX_WORK:
                type = "workFax";
                break;

            // FAX_HOME
            case CommonDataKinds.Phone.TYPE_FAX_HOME:
                type = "homeFax";
                break;


            // PAGER
            case CommonDataKinds.Phone.TYPE_PAGER:
                type = "pager";
                break;
        }

        return type;
    }

    /**
     * url
     *
     * @param code code
     */
    private static String urlTypeName(int code) {
        // Covers all seven website codes that urlTypeCode produces; an unmatched code returns "".
        String type = "";
        switch (code) {
            // HOMEPAGE
            case Website.TYPE_HOMEPAGE:
                type = "homepage";
                break;

            // BLOG
            case Website.TYPE_BLOG:
                type = "blog";
                break;

            // PROFILE
            case Website.TYPE_PROFILE:
                type = "profile";
                break;

            // HOME
            case Website.TYPE_HOME:
                type = "home";
                break;

            // WORK
            case Website.TYPE_WORK:
                type = "work";
                break;

            // FTP
            case Website.TYPE_FTP:
                type = "ftp";
                break;

            // OTHER
            case Website.TYPE_OTHER:
                type = "other";
                break;
        }

        return type;
    }

    /**
     * address
     *
     * @param name typename
     */
    private static int addressTypeCode(String name) {
        // Only home, work and other have postal codes here; a name such as "billing" returns -1
        // and is saved as a custom label.
        int type = -1;
        if (TextUtils.isEmpty(name)) {
            return type;
        }
        switch (name) {
            // HOME
            case "home":
                type = StructuredPostal.TYPE_HOME;
                break;

            // WORK
            case "work":
                type = StructuredPostal.TYPE_WORK;
                break;

            // OTHER
            case "other":
                type = StructuredPostal.TYPE_OTHER;
                break;
        }

        return type;
    }

    /**
     * address
     *
     * @param code code
     */
    private static String addressTypeName(int code) {
        // Reverse of addressTypeCode for the same three codes; anything else yields an empty
        // string.
        String type = "";
        switch (code) {

            // HOME
            case StructuredPostal.TYPE_HOME:
                type = "home";
                break;

            // WORK
            case StructuredPostal.TYPE_WORK:
                type = "work";
                break;

            // OTHER
            case StructuredPostal.TYPE_OTHER:
                type = "other";
                break;
        }
        return type;
    }

    /**
     * phone
     *
     * @param name typename
     */
    private static int phoneTypeCode(String name) {
        // The accepted names mirror phoneTypeName exactly, so "workFax" and "homeFax" round-trip;
        // matching is case-sensitive, so "Mobile" gives -1.
        int type = -1;
        if (TextUtils.isEmpty(name)) {
            return type;
        }

        switch (name) {
            // HOME
            case "home":
                type = CommonDataKinds.Phone.TYPE_HOME;
                break;

            // MOBILE
            case "mobile":
                type = CommonDataKinds.Phone.TYPE_MOBILE;
                break;

            // WORK
            case "work":
                type = CommonDataKinds.Phone.TYPE_WORK;
                break;

            // FAX_WORK - work fax
            case "workFax":
                type = CommonDataKinds.Phone.TYPE_FAX_WORK;
                break;

            // FAX_HOME - home fax
            case "homeFax":
                type = CommonDataKinds.Phone.TYPE_FAX_HOME;
                break;

            // PAGER
            case "pager":
                type = CommonDataKinds.Phone.TYPE_PAGER;
                break;

            // OTHER
            case "other":
                type = CommonDataKinds.Phone.TYPE_OTHER;
                break;
        }

        return type;
    }

    /**
     * url
     *
     * @param name typename
     */
    private static int urlTypeCode(String name) {
        // Case-sensitive like the other name-to-code helpers; "Blog" returns -1 and becomes a
        // custom label.
        int type = -1;
        if (TextUtils.isEmpty(name)) {
            return type;
        }

        switch (name) {
            // HOMEPAGE
            case "homepage":
                type = Website.TYPE_HOMEPAGE;
                break;

            // BLOG
            case "blog":
                type = Website.TYPE_BLOG;
                break;

            // PROFILE
            case "profile":
                type = Website.TYPE_PROFILE;
                break;

            // HOME
            case "home":
                type = Website.TYPE_HOME;
                break;

            // WORK
            case "work":
                type = Website.TYPE_WORK;
                break;

            // FTP
            case "ftp":
                type = Website.TYPE_FTP;
                break;

            // OTHER
            case "other":
                type = Website.TYPE_OTHER;
                break;
        }

        return type;
    }

    /**
     * im
     *
     * @param name typename
     */
    private static int imProtocolCode(String name) {
        // Case-sensitive service names; "googleTalk" must keep its capital T to map to the Google
        // Talk protocol.
        int type = -1;
        if (TextUtils.isEmpty(name)) {
            return type;
        }

        switch (name) {
            // AIM
            case "aim":
                type = CommonDataKinds.Im.PROTOCOL_AIM;
                break;

            // MSN
            case "msn":
                type = CommonDataKinds.Im.PROTOCOL_MSN;
                break;

            // YAHOO
            case "yahoo":
                type = CommonDataKinds.Im.PROTOCOL_YAHOO;
                break;

            // SKYPE
            case "skype":
                type = CommonDataKinds.Im.PROTOCOL_SKYPE;
                break;

            // QQ
            case "qq":
                type = CommonDataKinds.Im.PROTOCOL_QQ;
                break;

            // GOOGLE_TALK
            case "googleTalk":
                type = CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                break;

            // ICQ
            case "icq":
                type = CommonDataKinds.Im.PROTOCOL_ICQ;
                break;

            // JABBER
            case "jabber":
                type = CommonDataKinds.Im.PROTOCOL_JABBER;
                break;

            // NETMEETING
            case "netmeeting":
                type = CommonDataKinds.Im.PROTOCOL_NETMEETING;
                break;
        }

        return type;
    }

    /**
     * im
     *
     * @param code code
     */
    private static String imProtocolName(int code) {
        // Reverse of imProtocolCode over the same nine protocols; an unmatched code returns "".
        String type = "";
        switch (code) {
            // AIM
            case CommonDataKinds.Im.PROTOCOL_AIM:
                type = "aim";
                break;

            // MSN
            case CommonDataKinds.Im.PROTOCOL_MSN:
                type = "msn";
                break;

            // YAHOO
            case CommonDataKinds.Im.PROTOCOL_YAHOO:
                type = "yahoo";
                break;

            // SKYPE
            case CommonDataKinds.Im.PROTOCOL_SKYPE:
                type = "skype";
                break;

            // QQ
            case CommonDataKinds.Im.PROTOCOL_QQ:
                type = "qq";
                break;

            // GOOGLE_TALK
            case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                type = "googleTalk";
                break;

            // ICQ
            case CommonDataKinds.Im.PROTOCOL_ICQ:
                type = "icq";
                break;

            // JABBER
            case CommonDataKinds.Im.PROTOCOL_JABBER:
                type = "jabber";
                break;

            // NETMEETING
            case CommonDataKinds.Im.PROTOCOL_NETMEETING:
                type = "netmeeting";
                break;
        }

        return type;
    }

    /**
     * organization
     *
     * @param name typename
     */
    private static int organizationTypeCode(String name) {
        // Uses equals instead of a switch but behaves like the others: only "work" and "other"
        // map, anything else returns -1.
        int type = -1;
        if (TextUtils.isEmpty(name)) {
            return type;
        }

        // WORK
        if (name.equals("work")) {
            type = CommonDataKinds.Organization.TYPE_WORK;

            // OTHER
        } else if (name.equals("other")) {
            type = CommonDataKinds.Organization.TYPE_OTHER;
        }

        return type;
    }

    /**
     * organization
     *
     * @param code code
     */
    private static String organizationTypeName(int code) {
        // Reverse of organizationTypeCode; codes other than work and other give an empty string.
        String type = "";
        switch (code) {

            // WORK
            case CommonDataKinds.Organization.TYPE_WORK:
                type = "work";
                break;

            // OTHER
            case CommonDataKinds.Organization.TYPE_OTHER:
                type = "other";
                break;
        }
        return type;
    }

    // ##########################################################/
    // etc
    // ##########################################################/
    private static byte[] download(String param) throws IOException {

        // 変数 ----------------------------------/
        byte[] returnBytes = null;
        // The streams start null so the finally block can attempt to close whatever was opened;
        // closing a null stream throws and is ignored.
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] bytes = new byte[1024];
        int readSize = 0;

        // start ----------------------------------/
        HttpURLConnection con = (HttpURLConnection) new URL(param).openConnection();
        con.setRequestMethod("GET");
        // Both timeouts are 1000 * 10 milliseconds, so a stalled connect or read fails after ten
        // seconds with an exception that save catches.
        con.setConnectTimeout(1000 * 10);
        con.setReadTimeout(1000 * 10);
        con.connect();

        try {
            // Only HTTP 200 reads the body; any other status, including redirects not followed
            // automatically, returns null.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = con.getInputStream();
                baos = new ByteArrayOutputStream();

                // Copies in chunks of up to 1024 bytes until read reports end of stream; a
                // zero-length read would also end the loop.
                while ((readSize = is.read(bytes)) > 0) {
                    baos.write(bytes, 0, readSize);
                }

                // 戻す
                returnBytes = baos.toByteArray();
            }

        } finally {

            // 後処理 ----------------------------------/
            try {
                // Each close has its own catch so a failure or null on the first stream still lets
                // the second be closed.
                is.close();
            } catch (Exception ex) {
            }

            try {
                baos.close();
            } catch (Exception ex) {
            }
        }

        return returnBytes;
    }

    /**
     * Normalises optional JSON strings to null: null, the literal text "null" that getString gives
     * for a JSON null, and the empty string all become null, while anything else, even " ", is
     * returned unchanged.
     */
    private static String nullIfEmpty(String param) {
        if (param == null) {
            return null;
        }

        // Without this check a JSON null in the request would be stored as the four-letter word
        // null in the contact.
        if (param.equals("null")) {
            return null;
        }

        if (param.length() < 1) {
            return null;
        }

        return param;
    }
}
