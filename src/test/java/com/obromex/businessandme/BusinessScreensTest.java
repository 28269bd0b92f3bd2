/*
 * Walks the shop's business screen and its pages, form, cart, checkout, contacts and share
 * screens, reaching each through a scan on one main screen kept in the field main. Each screen is
 * built from the intent its parent started (follow) and laid out at the tall configured size, so
 * list rows exist and find can see them. Taps go through click, which lays out, finds the text and
 * climbs to the nearest clickable view. Orders sent by the app are read back from the orders
 * server at STORED. A copy of the shop posted as corner covers the form and checkout paths.
 */
package com.obromex.businessandme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 9 to 13: the business screen of the shop (stubs/servers/data/businesses/shop.json, and a copy
 * posted to the app server), its pages and forms, cart and checkout, contacts and share, each reached
 * from the app's start.
 */
@Config(qualifiers = "w480dp-h2400dp")
public class BusinessScreensTest extends AppTest {
	/**
	 * JUnit makes a new instance for each test, so this starts null every time, and scan sets it
	 * once so that every card in a test is scanned from the same main screen.
	 */
	private BusinessAndMeActivity main;

	@Test
	public void business_screen_shows_the_shop() throws Exception {
		ShowBusinessActivity screen = scan("shop");
		assertEquals("Corner Shop", text(screen, R.id.business_name_label));
		assertEquals("Coffee and tea, roasted and packed in town.", text(screen, R.id.business_description_label));
		assertNotNull(((ImageView) screen.findViewById(R.id.business_image)).getDrawable());
		ViewGroup pages = (ViewGroup) screen.findViewById(R.id.details_buttons_container);
		assertEquals(2, pages.getChildCount());
		assertNotNull(find(pages, "Products"));
		assertNotNull(find(pages, "Feedback"));
		// The cart button stays hidden until something is added to the cart.
		assertEquals(View.GONE, screen.findViewById(R.id.cart_button).getVisibility());
	}

	@Test
	public void page_shows_children_and_fields_and_sends_its_form() throws Exception {
		Activity page = open(scan(posted_shop()), "Feedback");
		assertNotNull(find(page, "Tell us what you think."));
		click(page, "Our web site");
		assertEquals(Uri.parse("http://www.shop.example/"), shadowOf(page).getNextStartedActivity().getData());
		// The call intent turns up among main's started activities rather than the page's.
		click(page, "Call us");
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+35921112222", call.getDataString());

		// Sending with the required name empty only warns: the message names the field and nothing
		// reaches the server.
		click(page, "Send feedback");
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("Your name"));
		assertEquals("[]", get(STORED));

		// A name of a single space gets past that check, but the send then fails and the dialog
		// shows order_failure.
		field(page, "Your name *").setText(" ");
		click(page, "Send feedback");
		AlertDialog refused = answer(page);
		assertEquals(page.getString(R.string.order_failure), message(refused));
		field(page, "Your name *").setText("Ana");
		field(page, "Message ").setText("Fresh beans");
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // try again
		AlertDialog done = answer(page);
		assertEquals(page.getString(R.string.order_success), message(done));
		JSONArray stored = new JSONArray(get(STORED));
		assertEquals(1, stored.length());
		JSONObject order = stored.getJSONObject(0);
		// BusinessId and DetailId name the card and the feedback page, and a form sends no items.
		assertEquals("corner/shop-feedback", order.getString("BusinessId") + "/" + order.getString("DetailId"));
		assertEquals(0, order.getJSONArray("OrderItems").length());
		// Keys drop the label's trailing " *" or space, so "Your name *" becomes "Your name" and
		// "Message " becomes "Message".
		assertEquals("{\"Message\":\"Fresh beans\",\"Your name\":\"Ana\"}", fields(order).toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the success dialog finishes the page with RESULT_OK.
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

		BusinessAndMeActivity again = start_app(); // the card and its form come back from the database
		again.findViewById(R.id.cards_scrolview).findViewWithTag("corner").performClick();
		assertEquals("Ana", field(open(follow(again, ShowBusinessActivity.class), "Feedback"), "Your name *").getText().toString());
	}

	@Test
	public void cart_changes_and_checkout_sends_the_order() throws Exception {
		ShowBusinessActivity screen = scan(posted_shop());
		Activity products = open(screen, "Products");
		assertNotNull(find(products, "4.25 EUR"));
		Activity coffee = open(products, "Coffee beans");
		// Each Add to cart makes its own line, so the coffee is in the cart twice, at positions 1
		// and 2.
		choose(coffee, R.id.quantity_spinner, 0, 1);
		click(coffee, "Add to cart");
		choose(coffee, R.id.quantity_spinner, 0, 2);
		click(coffee, "Add to cart");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.cart_button).getVisibility());
		click(open(products, "Green tea"), "Add to cart");

		screen.findViewById(R.id.cart_button).performClick();
		Activity cart = follow(screen, ShowShoppingCartActivity.class);
		// The totals fit a quantity of position plus one and a coffee price of 7.50: 2 × 7.50 + 3
		// × 7.50 + 4.25 for the tea = 41.75.
		assertNotNull(find(cart, "Total: 41.75"));
		// Moving the second coffee line to position 3 (quantity 4) adds 7.50, giving 49.25;
		// removing the tea then takes off 4.25, leaving 45.00.
		choose(cart, R.id.quantity_spinner, 1, 3);
		assertNotNull(find(cart, "Total: 49.25"));
		// The remove button is taken from the row around the tea's name, so that line is the one
		// removed.
		ViewGroup tea = (ViewGroup) find(cart, "Green tea").getParent();
		tea.findViewById(R.id.remove_button).performClick();
		// The list is laid out again so the removed row is gone before the next find.
		layout(cart);
		assertNull(find(cart, "Green tea"));
		assertNotNull(find(cart, "Total: 45.00"));

		Activity checkout = open(cart, "Place order");
		field(checkout, "Name *").setText("Ana");
		// Position 1 of the checkout's first field spinner is the "Pick-up at the shop" delivery
		// checked below.
		choose(checkout, R.id.field_spinner, 0, 1);
		click(checkout, "Place order");
		AlertDialog done = answer(checkout);
		JSONObject order = new JSONArray(get(STORED)).getJSONObject(0);
		// Each coffee line is sent as its own item with its count, and the removed tea is absent.
		assertEquals("corner: 2 shop-coffee, 4 shop-coffee, ", order.getString("BusinessId") + ": " + items(order));
		assertEquals("Pick-up at the shop", fields(order).getString("Delivery"));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the success dialog empties the cart.
		assertEquals(0, BusinessAndMeActivity.get_current_business().get_shopping_cart().size());
		((ShowShoppingCartActivity) cart).onActivityResult(0, shadowOf(checkout).getResultCode(), null);
		assertTrue(cart.isFinishing());
		// With the cart empty, the business screen hides its cart button again.
		assertEquals(View.GONE, screen.findViewById(R.id.cart_button).getVisibility());
	}

	@Test
	public void contacts_start_call_mail_and_map_and_hide_without_details() throws Exception {
		ShowBusinessActivity screen = scan("shop");
		screen.findViewById(R.id.contacts_button).performClick();
		Activity contacts = follow(screen, ContacsActivity.class);
		assertEquals("1 Market Street", text(contacts, R.id.address_label));
		click(contacts, "+359 2 111 2222");
		// The call from the contacts screen is recorded on main, too.
		assertEquals(Uri.parse("tel:+359 2 111 2222"), shadowOf(main).getNextStartedActivity().getData());
		click(contacts, "orders@shop.example");
		// The mail is wrapped in a chooser, so the started intent carries the ACTION_SEND intent
		// under EXTRA_INTENT.
		Intent mail = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("orders@shop.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(contacts, "Map");
		assertEquals("http://maps.google.com/maps?q=42.6977,23.3219", shadowOf(contacts).getNextStartedActivity().getDataString());

		// For a card without contact details the button is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, scan("nocontacts").findViewById(R.id.contacts_button).getVisibility());
	}

	@Test
	public void share_shows_the_qr_code_and_starts_link_and_send() throws Exception {
		ShowBusinessActivity screen = scan(posted_shop());
		screen.findViewById(R.id.share_button).performClick();
		Activity share = follow(screen, ShareActivity.class);
		Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
		byte[] qr = new URL("http://www.bizcards.example/qr/corner").openStream().readAllBytes();
		// The QR code on screen must match, pixel for pixel, the image the server gives at
		// /qr/corner.
		assertTrue(shown.sameAs(BitmapFactory.decodeByteArray(qr, 0, qr.length)));
		String link = "http://app.example/url/b/corner";
		click(share, link);
		assertEquals(Uri.parse(link), shadowOf(share).getNextStartedActivity().getData());
		click(share, share.getString(R.string.send));
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Corner Shop: " + link));
		// The shared picture is the PNG file at the path of the EXTRA_STREAM uri.
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(BitmapFactory.decodeFile(png.getPath()).sameAs(shown));

		assertTrue(png.delete() && png.mkdir()); // the file can't be written: the text goes alone
		click(share, share.getString(R.string.send));
		send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Corner Shop: " + link));
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	// HELPERS

	private static final String STORED = "https://orders.example/api/Order/Stored";

	/** Taps the page's entry on a screen and opens the page it starts. */
	private static Activity open(Activity screen, String name) throws Exception {
		click(screen, name);
		return follow(screen, ShowDetailsActivity.class);
	}

	/** Taps the text: the view that shows it or the row around it takes the tap. */
	private static void click(Activity a, String text) throws Exception {
		layout(a);
		View v = find(a, text);
		assertNotNull(text + " not shown", v);
		// The climb goes from the text to the first view with a click listener, so the text must
		// sit inside a clickable view.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the index-th spinner with the id on the screen. */
	private static void choose(Activity a, int id, int index, int position) throws Exception {
		layout(a);
		((Spinner) shown(a.getWindow().getDecorView(), id).get(index)).setSelection(position);
		layout(a);
		// Without the second layout pass the selection would not yet have reached the screen's
		// listener.
		layout(a); // the spinner tells its listener after the pass that took the selection
	}

	/**
	 * Collects every visible view with the id, depth first, and leaves hidden subtrees out.
	 */
	private static List<View> shown(View v, int id) {
		List<View> result = new ArrayList<View>();
		if (v.getVisibility() != View.VISIBLE)
			return result;
		if (v.getId() == id)
			result.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			result.addAll(shown(((ViewGroup) v).getChildAt(i), id));
		return result;
	}

	/** The text box of the custom field with the label. */
	private static EditText field(Activity a, String label) {
		layout(a);
		// The label and its text box share a parent row, and the box is looked up inside that row
		// by field_text.
		return (EditText) ((View) find(a, label).getParent()).findViewById(R.id.field_text);
	}

	/** Waits for the dialog with the server's answer to a submit. */
	private static AlertDialog answer(Activity a) throws Exception {
		// A ProgressDialog is an AlertDialog too, so the wait ends only once a dialog other than
		// the progress one is the latest.
		assertTrue(wait_until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** Count and product of each item of an order. */
	private static String items(JSONObject order) throws Exception {
		StringBuilder sb = new StringBuilder();
		JSONArray list = order.getJSONArray("OrderItems");
		for (int i = 0; i < list.length(); i++)
			sb.append(list.getJSONObject(i).getInt("Count")).append(" ").append(list.getJSONObject(i).getString("DetailId")).append(", ");
		return sb.toString();
	}

	/** The form fields of an order as one sorted JSON object. */
	private static JSONObject fields(JSONObject order) throws Exception {
		JSONArray list = order.getJSONArray("FormFieldsInfoList");
		// A TreeMap sorts the keys, so the object's string comes out in a fixed order the tests
		// can compare.
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		for (int i = 0; i < list.length(); i++)
			map.put(list.getJSONObject(i).getString("Key"), list.getJSONObject(i).opt("Value"));
		return new JSONObject(map);
	}

	/**
	 * Posts a copy of the shop to the app server as a new card, "corner", that has no data file and
	 * whose checkout page has no name or description.
	 */
	private static String posted_shop() throws Exception {
		JSONObject shop = new JSONObject(get("http://www.bizcards.example/url/b/shop?fromApp=true"));
		shop.getJSONObject("CheckoutPage").remove("Name");
		shop.getJSONObject("CheckoutPage").remove("Description");
		assertEquals(200, post("http://www.bizcards.example/api/business/corner", shop.toString()));
		return "corner";
	}

	/** Starts the app, scans the card of the business and opens the business screen it starts. */
	private ShowBusinessActivity scan(String id) throws Exception {
		// Every scan in one test goes through the same main screen.
		if (main == null)
			main = start_app();
		scan(main, "http://www.bizcards.example/url/b/" + id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the wait dialog shows while the card downloads
		return follow(main, ShowBusinessActivity.class);
	}

	/** Waits for the activity of the class that the given one starts, builds it and lays it out. */
	private static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		T a = opened(from, cls);
		settle();
		layout(a);
		return a;
	}

	/** Lays the window out (the screen is tall, so that every row of a list is built). */
	private static void layout(Activity a) {
		// Pending looper work runs first, so that any new views exist before the measuring.
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		// The window is measured at the full display size, and the configured height of 2400dp
		// lets a list build every row.
		int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
	}

	private static View find(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}
}
