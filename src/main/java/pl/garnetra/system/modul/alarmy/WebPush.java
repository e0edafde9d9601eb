/*
 * Delivers the alarm as Web Push notifications. konfiguracja collects subscriptions from the
 * config. call lazily builds one PushService shared by all instances and passes each subscription
 * to wyslij, which waits for the reply. tresc builds the JSON message once and reuses it. On a 410
 * reply, usunEndpoint deletes that endpoint from the stored alarm rules and publishes the changed
 * settings.
 */
package pl.garnetra.system.modul.alarmy;

import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nl.martijndwars.webpush.Notification;
import nl.martijndwars.webpush.PushService;
import nl.martijndwars.webpush.Subscription;
import nl.martijndwars.webpush.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.simple.JSONObject;

import pl.garnetra.SZOBSystem;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.Alarmy;

class WebPush extends WiadomoscTekstowa
{
	private static final String KLUCZ_PUBLICZNY = "VAPID_PUBLIC_KEY_PLACEHOLDER";
	private static final String KLUCZ_PRYWATNY = "VAPID_PRIVATE_KEY_PLACEHOLDER";
	/**
	 * Created on the first call and kept for all later sends, even if loading the keys failed.
	 */
	private static PushService PUSH;
	
	private int userId;
	
	private final List<Subscription> suby = new ArrayList<>();
	
	@Override
	public void konfiguracja(Params konfig) {
		super.konfiguracja(konfig);
		try {
		// A missing or non-numeric id leaves userId as it was; the value is written into every
		// message.
		userId = Integer.parseInt(konfig.get("id").toString());
		} catch(Exception E) {}
		
		{
			Subscription sub;
			String ep= Objects.toString(konfig.get("endpoint"), null);
			String auth= Objects.toString(konfig.get("auth"), null);
			String p256dh= Objects.toString(konfig.get("p256dh"), null);
			// A subscription is kept only when endpoint, auth and p256dh are all present;
			// Objects.toString turns a missing entry into null.
			if ((ep != null) && (auth != null) && (p256dh != null)) {
				sub = new Subscription();
				sub.endpoint = ep;
				sub.keys = sub.new Keys();
				sub.keys.auth = auth;
				sub.keys.p256dh = p256dh;
				suby.add(sub);
			}
		}
		
		{
			// The sub list can add more subscriptions; entries that are not Params or lack a key
			// are skipped.
			BaseObject bo = konfig.get("sub");
			if (bo instanceof BaseObjectV) {
				BaseObjectV boV = (BaseObjectV) bo;
				final int N = boV.size();
				for (int i=0;i<N;i++) {
					bo = boV.v.get(i);
					if (bo instanceof Params) {
						Params boSub = (Params) bo;
						Subscription sub;
						String ep= Objects.toString(boSub.get("endpoint"), null);
						String auth= Objects.toString(boSub.get("auth"), null);
						String p256dh= Objects.toString(boSub.get("p256dh"), null);
						if ((ep != null) && (auth != null) && (p256dh != null)) {
							sub = new Subscription();
							sub.endpoint = ep;
							sub.keys = sub.new Keys();
							sub.keys.auth = auth;
							sub.keys.p256dh = p256dh;
							suby.add(sub);
						}
					}
				}
			}
		}
	}
	
	@Override
	public Result call() throws Exception {
		// Only the first call sets up the shared service; a failed key load is printed and not
		// retried.
		if (PUSH == null) {
			Security.addProvider(new BouncyCastleProvider());
			PUSH = new PushService();
System.out.println("new PushService");
			try {
				PUSH.setPublicKey(Utils.loadPublicKey(KLUCZ_PUBLICZNY));
				PUSH.setPrivateKey(Utils.loadPrivateKey(KLUCZ_PRYWATNY));
			} catch(Exception E) {
				E.printStackTrace();
			}
		}
		try {
			// Each send's failure is printed and the loop goes on, so one bad subscription does
			// not stop the rest and call still returns an empty Result.
			suby.forEach(n -> {
				try {
					wyslij(n);
				} catch(Exception E) {
					E.printStackTrace();
				}
			});
		} catch(Exception E) {
			System.out.println("Error:"+E.toString());
			E.printStackTrace();
			return new Result(E);
		}
		return new Result();
	}
	
	private void wyslij(Subscription sub) throws Exception {
		// Called to fill the tresc field, which the Notification reads directly.
		tresc();
		Notification noti = new Notification(sub, tresc);
		Future<HttpResponse> odp = PUSH.sendAsync(noti);
		// Blocks for up to 15 seconds; a timeout throws and call prints it.
		HttpResponse res = odp.get(15, TimeUnit.SECONDS);
		final StatusLine sl = res.getStatusLine();
		// 201 means accepted. 410 means the subscription is gone, so it is removed from the
		// settings. Any other status throws with its reason phrase.
		switch (sl.getStatusCode()) {
		case 201 :
			return;
		case 410 :
			usunEndpoint(sub.endpoint);
			break;
		default :
			throw new Exception(res.getStatusLine().getReasonPhrase());
		}
	}
	
	@Override
	protected String tresc() {
		// The message is built once and cached; if building throws, tresc stays null and the next
		// call tries again.
		if (tresc == null) {
			try {
				StringBuilder sb = new StringBuilder();
				// Builds text of the form "<date-time> <object name>:<al.text>", adding the name
				// only when al.nrob is positive. It then wraps the text as
				// {"userId":…,"message":…}.
				sb.append(SZOBSystem.formatDatyCzasu().format(new Date(al.time)));
				if (al.nrob > 0) sb.append(' ').append(Serwer.instance.objMan.getObjName(al.nrob));
				sb.append(':').append(al.text);
				JSONObject json = new JSONObject();
				json.put("userId", userId);
				json.put("message", sb.toString());
				tresc = json.toJSONString();
			} catch(Exception E) {
				E.printStackTrace();
			}
		}
		return tresc;
	}
	
	/** usuwa użycie EndPoint'a computera korzystającego z powiadomienia 
	 * z reguły.
	 * @param ep ENDPOINT komputera, który usunął powiadomienia
	 */
	private void usunEndpoint(String ep) {
		try {
			boolean zmiana = false;
			// Edits the settings of the first registered Alarmy receiver; any failure here, such
			// as no receiver, is swallowed.
			List<EventReceiver> lista = Serwer.instance.getReceiver(Alarmy.class);
			final Alarmy alarmy = (Alarmy) lista.get(0);
			final Params sett = alarmy.getSettings();
			final BaseObjectV reguly = (BaseObjectV) sett.get("reguly");
			Iterator<BaseObject> it = reguly.iterator();
			while (it.hasNext()) {
				try {
					// A rule with an unexpected shape throws, and the catch below skips the rest
					// of that rule.
					Params reg = (Params) it.next();
					BaseObjectV akcje = (BaseObjectV) reg.get("akcje");
					final Iterator<BaseObject> akcjeIt = akcje.iterator();
					while (akcjeIt.hasNext()) {
						final Params akcja = (Params) akcjeIt.next();
						if ("WebPush".equals(String.valueOf(akcja.get("nazwa")))) {
							Params konf = (Params) akcja.get("konfig");
							BaseObjectV sub = (BaseObjectV) konf.get("sub");
							final Iterator<BaseObject> subyIt = sub.iterator();
							while (subyIt.hasNext()) {
								final Params subI = (Params) subyIt.next();
								if (ep.equals(String.valueOf(subI.get("endpoint")))) {
									// Removes through the iterator so the list can shrink while it
									// is walked.
									subyIt.remove();
									zmiana=true;
System.out.println("Usuwam EP:"+subI.get("endpoint"));
								}
							}
							// A WebPush action whose sub list ends up empty is dropped, including
							// one that was already empty.
							if (sub.size() == 0) {
								akcjeIt.remove();
								zmiana=true;
System.out.println("Usuwam całą akcje");
							}
						}
					}
					// A rule with no actions left is dropped, including one whose action list was
					// empty from the start.
					if (akcje.size() == 0) {
						it.remove();
						zmiana=true;
System.out.println("Usuwam całą regułę."+reg);
					}
				} catch(Exception E) {}
			}
			// Settings are sent back only when something was removed.
			if (zmiana) alarmy.sendSettingEventAndWait(sett);
		} catch(Exception E) {
		}
	}
}
