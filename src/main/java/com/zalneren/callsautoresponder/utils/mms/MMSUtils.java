/*
 * Builds an MMS send request from a stored outgoing message. createSendRequest sets the recipient,
 * date and sender, then asks createMMSPduBody for the body. createMMSPduBody loads the message's
 * attachment rows through DbHandler and reads each file fully into memory as an MMSPart.
 * addBodyParts then turns these into PduParts and sums their byte sizes. When there is more than
 * one attachment, addSmilPart puts a SMIL layout part first. The SMIL flag and the total size
 * travel back as MutableBoolean and MutableInteger out-parameters, and a null body turns into a
 * null request.
 */
package com.zalneren.callsautoresponder.utils.mms;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.SmilHelper;
import com.android.mms.transaction.DefaultRetryScheme;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;
import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.MutableBoolean;
import com.zalneren.callsautoresponder.utils.MutableInteger;
import com.zalneren.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.smil.SMILDocument;

public class MMSUtils {

    private static final String TAG = "MMSUtils";

    /**
     * This is an inner, non-static class, so each instance needs an enclosing MMSUtils; that is
     * why the code creates parts with new MMSUtils().new MMSPart(). Data holds the whole file's
     * bytes.
     */
    public class MMSPart {
        public String Name = "";
        public byte[] Data;
        public String MimeType = "";
        public Uri pduUri;
    }

    public static SendReq createSendRequest(Context context, SendingMmsMessage msg) {
        if (Log.IS_LOG) {
            Log.i(TAG, "createSendRequest msg id=" + msg.getId());
        }
        SendReq sendRequest = new SendReq();
        // Both are out-parameters that createMMSPduBody fills in.
        MutableBoolean hasSmil = new MutableBoolean();
        MutableInteger totalMMSSize = new MutableInteger(0);

        // Set To
        sendRequest.addTo(new EncodedStringValue(msg.getPhoneNumber()));

        // Set Date
        long date = System.currentTimeMillis() / 1000;
        // The PDU date is in whole seconds, so milliseconds are divided by 1000; for example,
        // 5,500 ms becomes 5.
        sendRequest.setDate(date);

        // Set From
        String lineNumber = CallsAutoresponderApplication.getTelephonyManager().getLine1Number();
        // The device line number can be empty or null, so From is only set when a number is
        // available.
        if (!TextUtils.isEmpty(lineNumber)) {
            sendRequest.setFrom(new EncodedStringValue(lineNumber));
        }

        // Set pdu body
        PduBody pduBody = createMMSPduBody(context, msg.getMessageId(), hasSmil, totalMMSSize);
        if (pduBody != null) {
            sendRequest.setBody(pduBody);
            if(Log.IS_LOG){
                Log.i(TAG, "hasSmil: "+hasSmil.value);
            }
            // The request is multipart/related only when a SMIL part was actually added, which
            // needs at least two attachments and a successful SMIL build; otherwise it is
            // multipart/mixed.
            if(hasSmil.value){
                sendRequest.setContentType(ContentType.MULTIPART_RELATED.getBytes());
            }else{
                sendRequest.setContentType(ContentType.MULTIPART_MIXED.getBytes());
            }
            sendRequest.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
            // This total counts only the attachment data; addSmilPart receives totalMMSSize but
            // does not add the SMIL bytes to it.
            sendRequest.setMessageSize(totalMMSSize.value);
            // This replaces any From set from the line number above with the insert-address token
            // whenever a body exists.
            sendRequest.setFrom(new EncodedStringValue(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR));

        } else {
            if (Log.IS_LOG) {
                Log.i(TAG, "Message error while tried to send message  sendId: " + msg.getId());
            }
            // A null return tells the caller the message cannot be built.
            sendRequest = null;
        }
        return sendRequest;
    }

    /**
     * Reads every attachment stored for the message into memory and builds the PDU body; hasSmil
     * and totalMMSSize are filled in as outputs. Returns null when an attachment cannot be read or
     * does not fit in memory.
     */
    public static PduBody createMMSPduBody(Context context, int messageId, MutableBoolean hasSmil,
                                           MutableInteger totalMMSSize) {
        ArrayList<MMSPart> attParts = new ArrayList<>();
        PduBody pduBody = new PduBody();
        DbHandler dbHelper = DbHandler.getInstance(context);

        ArrayList<Attachment> atts = dbHelper.getAttachmentsTbl().getAttachmentsByMessageId(messageId);
        // Holds the index of the attachment already retried after an out-of-memory error; -1 means
        // none has been retried.
        int retriedAt = -1;

        if (Log.IS_LOG) {
            Log.i(TAG, "createMMSPduBody. Check for attachemnt.");
        }
        for (int i = 0; i < atts.size(); i++) {
            if (Log.IS_LOG) {
                Log.i(TAG, "createMMSPduBody. Adding parts patrs-ArrayList " + i + 1 + ":");
            }
            try {
                MMSPart part = new MMSUtils().new MMSPart();
                Attachment attm = atts.get(i);
                String mediaUrl = attm.getUrl();
                Uri uri = Uri.parse(mediaUrl);
                if (Log.IS_LOG) {
                    Log.i(TAG, "add to pdu body next attachment : " + mediaUrl);
                }

                // The file is found from the Uri's path component only, so the stored URL must
                // point at a local file path.
                File file = new File(uri.getPath());

                part.Name = attm.getFileName();

                if (part.Name == null) {
                    int index = mediaUrl.lastIndexOf("/");
                    part.Name = mediaUrl.substring(index + 1);
                }

                part.pduUri = Uri.fromFile(file);
                part.Data = getFileDataBytes(file);

                // The MIME type comes only from the extension parsed out of the URL, not from the
                // file contents.
                String ext = FileUtils.getFileExtentionByParsing(mediaUrl);
                part.MimeType = Attachment.convertExtentionToMimeType(ext);

                attParts.add(part);
                if (Log.IS_LOG) {
                    Log.i(TAG, "att part Name:" + part.Name + " mimetype:" + part.MimeType + " uri:" + part.pduUri.toString());
                }
            } catch (OutOfMemoryError e) {
                // retry the same attachment once after freeing memory; no body if it fails again
                if (retriedAt == i) {
                    return null;
                }
                retriedAt = i;
                // i-- cancels the loop's i++, so the same attachment is read again. For example,
                // an error at i=2 sets retriedAt=2 and retries index 2; a second error at index 2
                // returns null.
                i--;
                System.gc();
            } catch (IOException e) {
                if (Log.IS_LOG) {
                    Log.e(TAG, "createMMSPduBody exception", e);
                }
                // This also covers a missing or unreadable file, since getFileDataBytes throws
                // IOException in that case; one bad attachment drops the whole body.
                return null;
            }
        }

        for (int i = 0; i < pduBody.getPartsNum(); i++) {
            PduPart next = pduBody.getPart(i);
            if (Log.IS_LOG) {
                Log.i(TAG, "next part index " + i + " Filename " + new String(next.getFilename()));
            }
        }

        if (attParts != null) {
            totalMMSSize.value = addBodyParts(attParts, pduBody);
            if (Log.IS_LOG) {
                Log.i(TAG, "createMMSPduBody. Attachments count :" + attParts.size());
            }
        }

        // A single attachment gets no SMIL part and so stays multipart/mixed.
        if (attParts.size() > 1) {
            hasSmil.value = addSmilPart(context, pduBody, totalMMSSize);
        }
        return pduBody;
    }

    @SuppressWarnings("static-access")
    private static boolean addSmilPart(Context context, PduBody pduBody, MutableInteger totalMMSSize) {
        if (Log.IS_LOG) {
            Log.i(TAG, "addSmilPart. Adding SMIL part to MMS message ");
        }

        String SMIL_NAME = "SMILDocument.smil";
        boolean hasSmil = false;
        try {
            // The slideshow is built from the parts already in the body, so addBodyParts must run
            // before this.
            SlideshowModel slideshowModel = SlideshowModel.createFromPduBody(context, pduBody);
            SMILDocument smilDocument = SmilHelper.getDocument(slideshowModel);
            if (smilDocument != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                SmilXmlSerializer.serialize(smilDocument, byteArrayOutputStream);
                byte[] serializedSmilDocument = byteArrayOutputStream.toByteArray();

                PduPart smilPduPart = new PduPart();

                smilPduPart.setCharset(CharacterSets.UTF_8);
                smilPduPart.setName(SMIL_NAME.getBytes());
                smilPduPart.setContentType(ContentType.APP_SMIL.getBytes());
                smilPduPart.setData(serializedSmilDocument);

                // Index 0 puts the SMIL part ahead of all media parts.
                pduBody.addPart(0, smilPduPart);

                if (Log.IS_LOG) {
                    Log.i(TAG, "SMILDocument: " + smilDocument.toString());
                }
                hasSmil = true;
            }
        } catch (MmsException e) {
            if (Log.IS_LOG) {
                Log.e("addSmilPart", "creating a SMIL document for an MMS message failed - ", e);
            }
        }
        return hasSmil;
    }

    /**
     * Copies each MMSPart into a PduPart and returns the sum of the data lengths; for example,
     * parts of 120,000 and 30,000 bytes give 150,000.
     */
    private static int addBodyParts(ArrayList<MMSPart> parts, PduBody pduBody) {
        int totalMMSSize = 0;
        for (MMSPart part : parts) {
            PduPart partPdu = new PduPart();
            partPdu.setCharset(CharacterSets.UTF_8);
            partPdu.setName(part.Name.getBytes());
            partPdu.setContentType(part.MimeType.getBytes());
            try {
                partPdu.setData(part.Data);
            } catch (OutOfMemoryError e) {
                if (Log.IS_LOG) {
                    Log.e(TAG, "addBodyParts. out of memory err before GC ", e);
                }
                // One retry after gc; a second OutOfMemoryError here is not caught and propagates
                // out of createMMSPduBody.
                System.gc();
                partPdu.setData(part.Data);
            }
            // The data Uri is attached only when the part has one.
            if (part.pduUri != null) {
                partPdu.setDataUri(part.pduUri);
            }
            pduBody.addPart(partPdu);
            if (Log.IS_LOG) {
                Log.i(TAG, "totalMMSSize:" + totalMMSSize + " part.Data.length:" + part.Data.length);
            }
            totalMMSSize += part.Data.length;
            if (Log.IS_LOG) {
                Log.i(TAG, "totalMMSSize:" + totalMMSSize);
            }
        }
        return totalMMSSize;
    }

    /**
     * Reads the whole file into a single array and throws IOException if the file is missing or
     * the read fails.
     */
    private static byte[] getFileDataBytes(File file) throws IOException {
        byte[] bytes = null;
        FileInputStream fileIn = null;
        BufferedInputStream buf = null;
        try {
            if (file.exists()) {
                try {
                    fileIn = new FileInputStream(file);
                    buf = new BufferedInputStream(fileIn);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    fileIn = new FileInputStream(file);
                    buf = new BufferedInputStream(fileIn);
                }
                if (buf != null) {
                    try {
                        // The array size comes from the stream's available() count; an empty file
                        // gives a zero-length array, not null, so it does not throw.
                        bytes = new byte[buf.available()];
                        buf.read(bytes);
                    } catch (IOException e) {
                        bytes = null;
                    }
                }
            } else {
                if (Log.IS_LOG) {
                    Log.i(TAG, "File " + file.getAbsolutePath() + " don't exist.");
                }
            }
        } finally {
            // Both streams are closed on every path, and close errors are ignored so they cannot
            // hide the result.
            try {
                if (fileIn != null)
                    fileIn.close();
            } catch (IOException ex) {
            }
            try {
                if (buf != null) buf.close();
            } catch (IOException ex) {
            }
        }
        // Null here means the file did not exist or reading it failed.
        if (bytes == null) {
            throw new IOException("getFileDataBytes: Error getting the file data. file = " + file.getName());
        } else {
            return bytes;
        }
    }

    public static int getMmsRetryLimit() {
        // A scheme object with the argument -1 is created only so its retry limit can be read.
        DefaultRetryScheme scheme = new DefaultRetryScheme(-1);
        return scheme.getRetryLimit();
    }

}
