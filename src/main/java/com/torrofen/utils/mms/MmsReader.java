/*
 * Reads a stored MMS from the telephony provider by row id and flattens it into an MmsMessage
 * holding address, sender, date, text body and attachment URIs. loadMessage loads the PDU through
 * PduPersister and treats notification indications separately from full messages. For full
 * messages it walks the slideshow built from the message body to collect text and media. Load
 * errors are returned inside the result rather than thrown, and encodeString decodes the raw
 * address with the supplied charset.
 */
package com.torrofen.utils.mms;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.android.mms.UnsupportContentTypeException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

import config.ModelConfig;

import model.MediaPart;
import model.Slide;
import model.Slideshow;
import model.TextPart;

import java.util.ArrayList;
import java.util.List;

public class MmsReader {

	public static class MmsMessage {
		public String address = ""; //$NON-NLS-1$
		public long date = 0l;
		public String sender = null;
		public String body = ""; //$NON-NLS-1$
		/**
		 * Stays null, not empty, when no slide has non-DRM media.
		 */
		public List<Uri> attachments = null;
		/**
		 * Set only when loading failed with MmsException or UnsupportContentTypeException. The
		 * other fields then hold whatever was filled in before the failure.
		 */
		public MmsReaderException error = null;
	}
	
	public static class MmsReaderException extends Exception {
		
		MmsReaderException(Throwable exception) {
			super(exception);
		}
	}
	
	public static MmsMessage loadMessage(Context context, long _id, String rawAddress, int rawCharset, int messageType) {
		String body = ""; //$NON-NLS-1$
		String from = null;
		List<Uri> attachments = null;
		
		MmsMessage mmsMessage = new MmsMessage();
		try {
			
			// A null or empty raw address yields a null address, replacing the "" default.
			mmsMessage.address = encodeString(rawAddress, rawCharset);
			
			PduPersister pduPersister = PduPersister.getPduPersister(context);
			Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, _id);
			GenericPdu genericPdu = pduPersister.load(uri);
			// messageType decides the cast, so it must match the stored PDU's type. A notification
			// carries no slides: its body is the content-location bytes decoded with the platform
			// default charset, and its date is the expiry value.
			if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == messageType) {
				NotificationInd notif = (NotificationInd) genericPdu;
				
				EncodedStringValue encFrom = notif.getFrom();
				if (encFrom != null) {
					from = encFrom.getString();
				}
				body = new String(notif.getContentLocation());
				
				mmsMessage.sender = from;
				mmsMessage.date = notif.getExpiry();
				mmsMessage.body = body;
				return mmsMessage;
			}
			
			MultimediaMessagePdu message = (MultimediaMessagePdu) genericPdu;
			
			if (PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF == messageType) {
				EncodedStringValue encFrom = ((RetrieveConf) message).getFrom();
				if (encFrom != null) {
					from = encFrom.getString();
				}
			} else {
				// Messages other than retrieve confirmations get a fixed marker string as sender
				// instead of a From header.
				from = "__!!M_E!!__"; //$NON-NLS-1$
			}
			
			mmsMessage.sender = from;
			
			mmsMessage.date = message.getDate();
			
			ModelConfig.init(context);
			
			Slideshow parts = Slideshow.fromPduBody(context, message.getBody());
	        if (!parts.isEmpty()) {
		        for (int i = 0; i < parts.size(); i++) {
		        	Slide part = parts.get(i);
		        	
		        	if (part != null) {
		        		if (part.hasText()) {
				        	TextPart text = part.getTextPart();
				        	// Each text part adds its text plus a space, so slides "Hi" and
				        	// "there" give "Hi there " with a trailing space. DRM-protected text
				        	// is replaced by a marker string.
				        	body+= (text.isDrmProtected() ? "__!!D_R_M!!__" : text.getText()) + " "; //$NON-NLS-1$  //$NON-NLS-2$
		        		}
	
	    				if (part.hasMedia()) {
	    					MediaPart attachment = part.getMedia();
	    					// DRM-protected media are skipped, and the list is created only when
	    					// the first kept attachment is found.
	    					if (!attachment.isDrmProtected()) {
	    						if (attachments == null) {
	    							attachments = new ArrayList<Uri>();
	    						}
	    						Uri partURI = attachment.getUri();
	    						attachments.add(partURI);
	    					}
	    				}
		        	}
		        }

	        }

	        mmsMessage.body = body;
	        mmsMessage.attachments = attachments;
	        
		} catch (MmsException e) {
			mmsMessage.error = new MmsReaderException(e);
			return mmsMessage;
		} catch (UnsupportContentTypeException e) {
			mmsMessage.error = new MmsReaderException(e);
			return mmsMessage;
		}			
		
        return mmsMessage;

	}
	
	/**
	 * Returns null for null or empty input. Otherwise it converts the string to bytes with
	 * PduPersister.getBytes and decodes them as the given MMS charset through EncodedStringValue.
	 */
	public static String encodeString(String fromString, int charset) {
		if (!TextUtils.isEmpty(fromString)) {
			byte[] bytes = PduPersister.getBytes(fromString);
			EncodedStringValue encStrVal = new EncodedStringValue(charset, bytes);
			return encStrVal.getString();
		} else {
			return null;
		}
	}	
	
}
