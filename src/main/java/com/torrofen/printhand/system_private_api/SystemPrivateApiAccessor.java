/*
 * Reads MMS messages from the system message store through the MMS PDU classes and a slideshow
 * model, and turns each into a MessageInfo with subject, sender, date, a content location and
 * attachment URIs. readMessage takes a cursor over message rows plus column indexes and loads the
 * stored PDU by row id. getAttachmentUris and getFirstPartName work from a message URI instead.
 * MMS failures reach callers as MmsExceptionWrapper, either stored in MessageInfo.error or thrown.
 */
package com.torrofen.printhand.system_private_api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.Telephony;
import android.text.TextUtils;

import com.android.mms.d.f;
import com.android.mms.d.m;
import com.android.mms.d.n;
import com.android.mms.d.p;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

public class SystemPrivateApiAccessor {
	
	/**
	 * Carries the MmsException as its cause; its constructor is package-private, so only this
	 * package creates it.
	 */
	public static class MmsExceptionWrapper extends Exception{
		
		MmsExceptionWrapper(Throwable e){
			super(e);
		}
		
	}
	
	/**
	 * Fields keep their defaults when a step is skipped. subject stays null for an empty subject,
	 * attachmentUris stays null when no attachment is found, and error is set only when loading
	 * fails.
	 */
	public static class MessageInfo{
		public String subject = null;
		public long date = 0;
		public String sender = null;
		public String contentLocation = null;
		public List<Uri> attachmentUris = null;
		public MmsExceptionWrapper error = null;
	}
	
	/*
  	con 		- context
  	simCursor 	- cursor over MMS rows
  	idColumn	- result id column in simCursor
  	subjectColumn - subject column
  	charSetColumn - charset column
  	mmsType		-message type column
	*/
	public static MessageInfo readMessage(Context con,Cursor simCursor,int idColumn,int subjectColumn, int charSetColumn,int mmsType){
		long msgId = 0;
		int msgBox = 0;
		MessageInfo mes = new MessageInfo();
		
		String msgSubject = simCursor.getString(subjectColumn);
		if (!TextUtils.isEmpty(msgSubject)) {
			// The stored subject text is turned back into bytes and decoded with the charset read
			// from the row's charset column.
			EncodedStringValue v = new EncodedStringValue(simCursor.getInt(charSetColumn),PduPersister.getBytes(msgSubject));
			mes.subject= v.getString();
		}
		
		PduPersister p = PduPersister.getPduPersister(con);
		
		try {
			msgId = simCursor.getLong(idColumn);
			Uri msgUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId);
			msgBox =simCursor.getInt(mmsType);
			// Notification rows are loaded as NotificationInd, and only sender, content location
			// and expiry are read; the expiry goes into date.
			if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == msgBox) {
				NotificationInd envelope = (NotificationInd) p.load(msgUri);				
				EncodedStringValue from = envelope.getFrom();
				if (from != null) {
					mes.sender = from.getString();
				}	
				// getContentLocation returns bytes, so the String is built from them with the
				// default charset.
				mes.contentLocation = new String(envelope.getContentLocation());
				mes.date = envelope.getExpiry();
			} else {
				MultimediaMessagePdu retrieveConf = (MultimediaMessagePdu) p.load(msgUri);
				n slideshow = n.a(con, retrieveConf.getBody());
				if (PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF == msgBox) {
					EncodedStringValue from = ((RetrieveConf)retrieveConf).getFrom();
					if (from != null) {
						mes.sender = from.getString();
					}
					mes.date = ((RetrieveConf)retrieveConf).getDate();
				} else {
					// Messages that are neither notifications nor retrieved messages get a fixed
					// marker instead of a sender, and their date comes from the PDU header.
					mes.sender = "__!!M_E!!__";
					mes.date = ((MultimediaMessagePdu)retrieveConf).getDate();
				}	
				
				// Each non-null part where c() holds overwrites contentLocation, so the last such
				// part wins. Each part where d() holds adds the URI from f().c(), unless f().k()
				// is true.
				for (int i = 0; i < slideshow.size(); i++) {
					m part = slideshow.d(i);
					if ((part!=null) && part.c()) {
						p presentation = part.e();
						mes.contentLocation = (presentation.k() ? "__!!D_R_M!!__" : presentation.n());
					}
					if ( (part!=null) && part.d()) {
						f attachment = part.f();
						if (attachment.k()) continue;
						Uri uri = attachment.c();
						if (mes.attachmentUris==null) mes.attachmentUris = new ArrayList<Uri>();
						mes.attachmentUris.add(uri);
					}						
				}
			}		
		} catch (MmsException e) {
			mes.error = new MmsExceptionWrapper(e);
		}
		return mes;
	}	
	
	public static String getMimeName(int charSetColumn) {
		return CharacterSets.getMimeName(charSetColumn);
	}

	public static List<Uri> getAttachmentUris(Context con,Uri uri) throws MmsExceptionWrapper{
		
		try {
			n slideshow = n.a(con, uri);
			// result stays null when no part qualifies, so callers get null rather than an empty
			// list.
			List<Uri> result = null;;
			for (int i = 0; i < slideshow.size(); i++) {
				m part = slideshow.d(i);
				if ( (part!=null) && part.d()) {
					f attachment = part.f();
					if (attachment.k()) continue;
					Uri attUri = attachment.c();
					if (result==null) result = new ArrayList<Uri>();
					result.add(attUri);
				}						
			}
			return result;
		} catch (MmsException e) {
			throw new MmsExceptionWrapper(e);
		}
		
	}
	
	public static void setPermissions(String path, int mode, int uid, int gid) {
		android.os.FileUtils.setPermissions(path, mode, uid, gid);
	}

	public static String getFirstPartName(Context context, Uri mmsUri) throws MmsExceptionWrapper {
		try {
			String result = "";
			n slideshow = n.a(context, mmsUri);

			// Only part 0 is examined. An empty slideshow, or a part 0 where c() is false, yields
			// "".
			if (!slideshow.isEmpty()) {
				m part = slideshow.d(0);
				if (part != null && part.c()) {
					result = (part.e().k() ? "__!!D_R_M!!__" : part.e().n());
				}
			}
			return result;
		} catch (MmsException e) {
			throw new MmsExceptionWrapper(e);
		}
	}

	public static Cursor query(Context ctx,ContentResolver resolver,Uri uri,String[] data,String str1,String[] str2,String str3){

		return SqliteWrapper.query(ctx, resolver,uri, data,	str1, str2, str3);
	}
}
