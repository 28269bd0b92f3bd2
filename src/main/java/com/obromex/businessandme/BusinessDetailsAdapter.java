/*
 * Builds the rows of a details screen for one BusinessDetails item. The rows are a header with
 * name, description and image space, one tile or button per child item, one input row per custom
 * field, and finally a submit or add-to-cart row. getView maps each position onto these sections
 * in that order, and getCount sizes them the same way. Typed values go straight into the shared
 * CustomField objects, which get_custom_fields_input gathers for the cart or for an order posted
 * as JSON. The order's reply comes back through async_operation_completed, which persists the
 * fields and shows the outcome on the main thread.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class BusinessDetailsAdapter extends BaseAdapter implements ICallback
{
    int count;
    /**
     * The item whose details are shown. In getView and several builders a ViewGroup parameter also
     * called parent hides this field, so this.parent is needed there.
     */
    BusinessDetails parent;
    /**
     * Child items taken from parent.get_details(); they fill positions 1 through their count,
     * right after the header.
     */
    ArrayList<BusinessDetails>  all_children;
    /**
     * Edit rows write into these objects, and the cart and order paths read the values back from
     * them.
     */
    ArrayList<CustomField> all_custom_fields;
    ShowDetailsActivity parent_activity;
    /**
     * Created on first use by create_color_fetcher and then shared by every row, so successive
     * get_next_color calls are spread across rows in the order they are built.
     */
    ColorFetcher cf;


    /**
     * A non-null custom_fields replaces the parent's custom fields. The list is stored by reference, so typed
     * values land in the caller's CustomField objects.
     */
    public BusinessDetailsAdapter(BusinessDetails parent, ShowDetailsActivity parent_activity,ArrayList<CustomField> custom_fields)
    {
        this.parent = parent;
        this.all_children = parent.get_details();
        this.all_custom_fields = (custom_fields == null) ? parent.get_custom_fields() : custom_fields;
        this.parent_activity = parent_activity;

    }

    public ArrayList<CustomField> get_custom_fields()
    {
        return all_custom_fields;
    }

    /**
     * Treats null, the empty string and the literal text "null" alike as no text, so a value of
     * "null" hides a label just as a missing one does.
     */
    private boolean has_text(String s)
    {
        return (s != null) && !s.equals("") && !s.equals("null");
    }

    private boolean has_title()
    {
        return has_text(parent.get_name());
    }


    private boolean has_description()
    {
        return has_text(parent.get_details_description());
    }

    private boolean are_all_mandatory_fields_filled()
    {
        ArrayList<CustomField> not_filled_fields = get_all_not_filled_mandatory_fields();
        return not_filled_fields.size() == 0;
    }


    /**
     * A field counts as not filled when it is mandatory and its value is null or empty; whitespace
     * alone passes. With no custom field list the result is empty, so
     * are_all_mandatory_fields_filled returns true.
     */
    private ArrayList<CustomField> get_all_not_filled_mandatory_fields()
    {
        ArrayList<CustomField> result = new ArrayList<CustomField>();
        if (all_custom_fields != null)
        {
            for(int i = 0; i < all_custom_fields.size(); i++)
            {
                CustomField cf = all_custom_fields.get(i);

                if (cf.is_mandatory() && (cf.get_field_value() == null || cf.get_field_value().equals("")))
                {
                    result.add(cf);
                }
            }
        }

        return result;
    }



    /**
     * Counts the header, the children and the custom fields, plus one action row when there are
     * custom fields or the parent is a product. Example: 3 children and 2 fields give 1+3+2+1 = 7.
     * With 3 children, no fields and a non-product parent the count is 4, so no submit row is ever
     * built. This must stay in step with the position mapping in getView.
     */
    @Override
    public int getCount()
    {
        int result;

        result = all_children.size() + all_custom_fields.size() + 1;
        if(all_custom_fields.size() > 0 || parent.get_type().equals(BusinessDetails.TYPE_PRODUCT))
        {
            result++;
        }

        return result;
    }

    /**
     * Position 0 returns the parent itself and positions 1 to n the child at position - 1.
     */
    @Override
    public Object getItem(int position)
    {
        return (position == 0) ? parent : all_children.get(position - 1);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }


    /**
     * Positions resolve in order: 0 is the header, 1..n the children, then the custom fields, then
     * the action row. That last row is an add-to-cart row for products and otherwise a submit
     * button built from this.parent, not from the ViewGroup parameter.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        int all_children_size;
        int custom_field_index;

        all_children_size = all_children.size();
        // Only meaningful past the child range. With 3 children, position 5 gives 5 - 3 - 1 = 1,
        // the second custom field.
        custom_field_index = position - all_children_size -1;
        if(position == 0)
        {
            view = get_title_view(parent);
        }
        else if(position <= all_children.size())
        {
            BusinessDetails bd = all_children.get(position - 1);
            // Image-style tiles are used for images, products and links that carry a photo; every
            // other child becomes a plain button. Only the tile builder looks at convertView.
            view = ((BusinessDetails.TYPE_IMAGE.equals(bd.get_type()) || BusinessDetails.TYPE_PRODUCT.equals(bd.get_type()) || (BusinessDetails.TYPE_LINK.equals(bd.get_type()) && bd.get_photo() != null)) ? create_image(bd, false,parent,convertView) : create_business_button(bd,parent,convertView));
        }
        else if(custom_field_index < all_custom_fields.size())
        {
            CustomField cf = all_custom_fields.get(custom_field_index);
            view = create_custom_field_view(cf,parent);

        }
        else
        {
            //Create submit button
            view = (this.parent.get_type().equals(BusinessDetails.TYPE_PRODUCT)) ? create_add_to_cart_button(parent) : create_submit_button(this.parent);
        }

        return view;
    }


    /**
     * Multiplies the parent's unit price by the quantity in the spinner. Example: price 2.5 with
     * "3" selected and currency "EUR" gives " = 7.50 EUR". A missing currency leaves the number
     * followed by a space. The decimal separator follows the device's default locale.
     */
    private String get_full_price_text(Spinner spinner)
    {
        String currency;

        currency = BusinessAndMeActivity.get_current_business().get_shopping_module().get_currency();
        if(currency == null)
        {
            currency = "";
        }
        String count_text = spinner.getSelectedItem().toString();
        int count = Integer.parseInt(count_text);
        double full_price = parent.get_price() * count;
        String result = String.format(" = %.2f %s", full_price, currency);
        return result;
    }



    /**
     * Looks up the spinner and the total label inside the given row, so the selection listener and
     * the first fill share one path.
     */
    private void update_full_price(final ViewGroup root_view)
    {

        Spinner s = (Spinner) root_view.findViewById(R.id.quantity_spinner);
        TextView full_price_tv = (TextView) root_view.findViewById(R.id.full_price_label);
        full_price_tv.setText(get_full_price_text(s));
    }

    /**
     * The row shows a unit price such as "2.50 EUR X ", a quantity spinner and the running total.
     */
    public View create_add_to_cart_button(ViewGroup parent_view)
    {
        // Builds the product's action row: the unit price, a quantity spinner, the running total
        // and a button that adds the product to the cart. Currency and labels come from the
        // current business's shopping module.
        LayoutInflater inflater = get_inflater();
        final ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.add_to_cart_button_view,parent_view,false);
        TextView tv = (TextView) root_view.findViewById(R.id.price_label);
        //Set text for price label
        String currency;

        currency = BusinessAndMeActivity.get_current_business().get_shopping_module().get_currency();
        if(currency == null)
        {
            currency = "";
        }
        tv.setText(String.format("%.2f %s X ", parent.get_price(), currency));

        //Create items list:
        ArrayList<String> items;
        items = new ArrayList<String>();
        // Quantities are the strings "1" to "10", so spinner position 0 stands for a quantity of 1
        // and parseInt always gets a digit string.
        for(int i = 1; i <= 10; i++)
        {
            items.add(Integer.toString(i));
        }

        //Set adapter for spinner
        Spinner s;
        s = (Spinner) root_view.findViewById(R.id.quantity_spinner);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(parent_activity,R.layout.spinner_row,items);
        s.setAdapter(arrayAdapter);

        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id)
            {
                update_full_price(root_view);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {

            }
        });

        // Fills the total at once for the default quantity of 1 instead of waiting for the first
        // selection callback.
        update_full_price(root_view);

        Button b = (Button) root_view.findViewById(R.id.add_to_cart_button);

        //Set content for add_to_cart_button button
        String add_to_cart_text;

        add_to_cart_text = BusinessAndMeActivity.get_current_business().get_shopping_module().get_add_to_cart_label();
        b.setText(add_to_cart_text);
        b.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        b.setTextColor(create_color_fetcher().get_button_text_color());
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, BusinessAndMeActivity.F_SIZE);
        b.setTag(this.parent);
        b.setBackgroundColor(create_color_fetcher().get_next_color());
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The quantity is read again at click time, so the current selection is used
                // rather than the one present when the row was built.
                Spinner spinner = (Spinner) root_view.findViewById(R.id.quantity_spinner);
                String count_text = spinner.getSelectedItem().toString();
                int count = Integer.parseInt(count_text);

                //Add item to shopping cart
                HashMap<String,String> custom_fields_input = get_custom_fields_input();
                // The current custom field values are passed to the business's cart together with
                // the product and the quantity.
                BusinessAndMeActivity.get_current_business().add_product_to_shopping_cart(parent, count,custom_fields_input);

                String message = parent_activity.getResources().getString(R.string.add_to_cart_message,parent.get_name());
                Toast t = Toast.makeText(parent_activity, message, Toast.LENGTH_LONG);
                t.show();

            }
        });


        return root_view;
    }


    /**
     * Maps each field name to its current value, nulls included. If two fields share a name, the
     * later one in the list wins.
     */
    public HashMap<String,String> get_custom_fields_input()
    {
        HashMap<String, String> result = new HashMap<String, String>();

        for(int i = 0; i < all_custom_fields.size(); i++)
        {
            CustomField cf = all_custom_fields.get(i);
            result.put(cf.get_field_name(), cf.get_field_value());
        }

        return result;
    }

    /**
     * Uses the details' action label unless it is null or the text "null", falling back to the
     * submit string resource. A click always goes through submit_order, which checks the mandatory
     * fields first.
     */
    public View create_submit_button(BusinessDetails details)
    {
        Button b = new Button(parent_activity);


        String button_text = parent_activity.getResources().getString(R.string.submit);
        if(details.get_action_label() != null && !details.get_action_label().equals("null"))
        {
            button_text = details.get_action_label();
        }

        b.setText(button_text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, BusinessAndMeActivity.F_SIZE);
        b.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        b.setTextColor(create_color_fetcher().get_button_text_color());
        b.setTag(details);
        b.setBackgroundColor(create_color_fetcher().get_next_color());
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit_order();

            }
        });
        return b;

    }

    /**
     * When every mandatory field has a value, a wait dialog is shown, and an Order is built from
     * the business, the parent item, the shopping cart and the field inputs. Its JSON is posted
     * with this adapter as callback, and the reply arrives in async_operation_completed. Otherwise
     * no request is sent, and an alert lists the missing field names one per line, e.g.
     * "Email\nPhone\n".
     */
    private void submit_order()
    {
        if(are_all_mandatory_fields_filled())
        {
            parent_activity.show_wait_dialog();
            Business business = BusinessAndMeActivity.get_current_business();
            Order order = new Order(business,parent, business.get_shopping_cart(), get_custom_fields_input());
            String order_json = order.get_json();

            new APIGateway().post_json(order_json, "https://orders.example/api/Order/PlaceOrder", this);
        }
        else
        {
            StringBuilder not_filled_sb = new StringBuilder();

            for(CustomField cf : get_all_not_filled_mandatory_fields())
            {


                not_filled_sb.append(cf.get_field_name());
                not_filled_sb.append("\n");

            }

            AlertDialog dialog = new AlertDialog.Builder(parent_activity).create();
            String message = String.format("%s\n%s","The fields marked with * are mandatory:", not_filled_sb.toString());
            dialog.setMessage(message);
            String ok_button_message = "OK";
            // The button only closes the alert, leaving the entered values in place for
            // correction.
            dialog.setButton(ok_button_message,new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            dialog.show();


        }
    }

    /**
     * A fresh row is inflated on every call, so listeners are attached only to this row's own
     * views.
     */
    public View create_custom_field_view(CustomField cf,ViewGroup parent)
    {

        String current_field_value = cf.get_field_value();
        boolean cf_has_value = !(current_field_value == null || current_field_value.equals(""));
        CustomField pers_cf;
        // An empty field is prefilled from the stored field with the same technical id. The value
        // is copied into cf, so it is submitted even if the user never touches the row. A field
        // that already has a value is left as it is.
        pers_cf = cf_has_value? null : CustomField.get_existing_custom_field(cf.get_id_technical());

        LayoutInflater inflater = get_inflater();

        final ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.custom_field,parent,false);
        EditText text = (EditText) root_view.findViewById(R.id.field_text);
        Spinner s = (Spinner) root_view.findViewById(R.id.field_spinner);

        // Both input views, and later the root view, carry the field in their tags.
        text.setTag(cf);
        s.setTag(cf);
        if(!cf_has_value && pers_cf != null)
        {
            current_field_value = pers_cf.get_field_value();
            cf.set_field_value(current_field_value);
        }

        // Text, email and phone fields get an EditText, and every other type gets a spinner over
        // the field's items. Phone uses the phone keypad, email an address keyboard without
        // suggestions, and plain text keeps the layout's input type.
        if(cf.get_field_type().equals(CustomField.FIELD_TYPE_TEXT) || cf.get_field_type().equals(CustomField.FIELD_TYPE_EMAIL) || cf.get_field_type().equals(CustomField.FIELD_TYPE_PHONE))
        {
            //EditText

            s.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            if(cf.get_field_type().equals(CustomField.FIELD_TYPE_PHONE))
            {
                text.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            else if(cf.get_field_type().equals(CustomField.FIELD_TYPE_EMAIL))
            {
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            text.setText(current_field_value);
            text.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Each edit writes back into cf at once, so the cart and order paths read the
                    // latest text without a separate save step.
                    cf.set_field_value(s.toString());
                }
            });

        }
        else
        {
            //Spinner

            //Create items list:
            final ArrayList<String> field_items = cf.get_items();

            //Set adapter for spinner
            int selection = 0;
            // Preselects the item equal to the current value. With no match, index 0 is used. If
            // the value appears twice, the later index wins because the loop does not stop early.
            for(int i = 0; i < field_items.size(); i++)
            {
                if(field_items.get(i) != null && field_items.get(i).equals(current_field_value))
                {
                    selection = i;
                }
            }



            s.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(parent_activity,android.R.layout.simple_dropdown_item_1line,field_items);
            s.setAdapter(arrayAdapter);
            s.setSelection(selection);

            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
                {

                    // position indexes field_items, the same list the adapter was built from.
                    String sel = field_items.get(position);
                    // The item text itself becomes the field value, in the form it is later
                    // submitted.
                    cf.set_field_value(sel);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView)
                {

                }
            });





        }


        TextView field_label = (TextView) root_view.findViewById(R.id.field_label);
        // Mandatory fields get a trailing "*", e.g. "Email *", matching the asterisk named in
        // submit_order's alert; other labels end in a space.
        String mandatory_mark = cf.is_mandatory() ? "*" : "";
        String field_title = String.format("%s %s", cf.get_field_name(), mandatory_mark);
        field_label.setText(field_title);

        root_view.setTag(cf);
        return root_view;
    }

    /**
     * The name label uses the top colours and the description label the content colours. Each is
     * hidden when its text is null, empty or "null".
     */
    private View get_title_view(ViewGroup container)
    {

        ViewGroup root_view =(ViewGroup) get_inflater().inflate(R.layout.details_header,container,false);
        TextView tv = (TextView) root_view.findViewById(R.id.business_name_label);
        if(has_title())
        {
            tv.setText(parent.get_name());

            tv.setBackgroundColor(create_color_fetcher().get_top_color());
            tv.setTextColor(create_color_fetcher().get_top_text_color());
            LinearLayout ll = (LinearLayout) root_view.findViewById(R.id.business_name_container);
            ll.setBackgroundColor(create_color_fetcher().get_top_color());
        }
        else
        {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) root_view.findViewById(R.id.business_description_label);
        if(this.has_description())
        {
            tv.setText(parent.get_details_description());

            tv.setBackgroundColor(create_color_fetcher().get_content_color());
            tv.setTextColor(create_color_fetcher().get_content_text_color());
        }
        else
        {
            tv.setVisibility(View.GONE);
        }

        // Only the photo's height is used here, and recycle_photo is called right after measuring
        // it. The placeholder gets height + 10 at full display width, with no bitmap set. With a
        // height of 0 or less the placeholder is hidden.
        int h = VisualEffectsService.get_height_of_bitmap(parent.get_photo());
        parent.recycle_photo();

        ImageView iv = (ImageView) root_view.findViewById(R.id.business_image_placeholder);
        if(h > 0)
        {
            iv.getLayoutParams().height = h + 10;
            iv.getLayoutParams().width = VisualEffectsService.get_display_width();
        }
        else
        {
            iv.setVisibility(View.GONE);
        }



        return root_view;
    }

    /**
     * Built from the current business on the first call and kept in the field, so all rows share
     * one fetcher and one sequence of next colours.
     */
    private ColorFetcher create_color_fetcher()
    {
        if(cf == null)
        {
            Business b = BusinessAndMeActivity.get_current_business();
            cf = ColorFetcherFactory.get_color_fetcher(b);
        }

        return cf;
    }

    private LayoutInflater get_inflater()
    {
        // Looked up from the activity on each call.
        LayoutInflater inflater = (LayoutInflater)parent_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater;
    }

    private View create_image(final BusinessDetails details,boolean dynamic_loaded_img,ViewGroup container,View convert_view)
    {

        ViewGroup root_view;

        ColorFetcher cf = create_color_fetcher();
        boolean is_product = details.get_type().equals(BusinessDetails.TYPE_PRODUCT);
        // convert_view is reused only if it is a tile containing detail_image and was built for
        // the same type, since products and images inflate different layouts. The old bitmap is
        // cleared so the previous item's picture doesn't show while the new one loads.
        if(convert_view != null && convert_view.findViewById(R.id.detail_image) != null && ((BusinessDetails)convert_view.getTag()).get_type().equals(details.get_type()))
        {
            root_view = (ViewGroup) convert_view;
            APIGateway.log_i("Reusing convert_view");
            ImageView iv = (ImageView) convert_view.findViewById(R.id.detail_image);
            iv.setImageBitmap(null);
        }
        else
        {
            LayoutInflater inflater = get_inflater();
            root_view = (ViewGroup) inflater.inflate(is_product ? R.layout.list_product_content : R.layout.list_image_content,container,false);
        }

        // The root, the image and the description label all open the item stored in their tag. The
        // tags are reset to details below, so a reused view opens the current item, not the one it
        // was first built for.
        root_view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_details_with_parent_activity(parent_activity,(BusinessDetails)v.getTag());
            }
        });

        ImageView iv = (ImageView) root_view.findViewById(R.id.detail_image);
        iv.setTag(details);

        root_view.setTag(details);
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_details_with_parent_activity(parent_activity,(BusinessDetails)v.getTag());
            }
        });



        // run is called directly rather than start. Decoding the stored photo and issuing any
        // download therefore happen on the calling thread, before the labels below are set.
        new ImageShowThread(root_view,details).run();

        // A name that is null, blank or "null" hides the description bar. Products show a "see
        // more" string there instead of the name, because their name goes into product_name_label.
        if(details.get_name() != null && details.get_name().trim().length() > 0 && !details.get_name().equals("null"))
        {
            int color = cf.get_next_color();
            TextView tv = (TextView) root_view.findViewById(R.id.image_description_label);
            if(!is_product)
            {
                tv.setText(details.get_name());
            }
            else
            {
                tv.setText(parent_activity.getResources().getString(R.string.see_more));
            }

            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setTextColor(cf.get_button_text_color());
            tv.setTag(details);
            tv.setBackgroundColor(color);
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    show_details_with_parent_activity(parent_activity,(BusinessDetails)v.getTag());

                }
            });

            if(!is_product)
            {
                LinearLayout ll_desc = (LinearLayout) root_view.findViewById(R.id.image_description_container);
                ll_desc.setBackgroundColor(create_color_fetcher().get_top_color());
            }

        }
        else
        {
            LinearLayout ll_desc = (LinearLayout) root_view.findViewById(R.id.image_description_container);
            ll_desc.setVisibility(View.GONE);
        }


        //If this is a product, put price label, and name label
        if(is_product)
        {
            TextView product_name_label = (TextView) root_view.findViewById(R.id.product_name_label);
            product_name_label.setText(details.get_name());


            // The price is shown only when the business has a shopping module. Example: price 4
            // with no currency gives "4.00 " with a trailing space.
            ShoppingModule sm = BusinessAndMeActivity.get_current_business().get_shopping_module();
            if(sm != null)
            {
                TextView price_label = (TextView) root_view.findViewById(R.id.product_price_label);
                String currency = sm.get_currency();
                if(currency == null)
                {
                    currency = "";
                }
               price_label.setText(String.format("%.2f %s", details.get_price(), currency));
            }
        }

        return root_view;
    }

    /**
     * Always inflates a new list_button row. The button and the row get the same next colour, so
     * the row shows as one coloured band.
     */
    private View create_business_button(BusinessDetails details, ViewGroup container, View convert_view)
    {
        ColorFetcher cf = create_color_fetcher();
        ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.list_button,container,false);
        Button b = (Button) root_view.findViewById(R.id.details_button);

        int bg = cf.get_next_color();
        b.setBackgroundColor(bg);
        root_view.setBackgroundColor(bg);
        b.setText(details.get_name());
        b.setTag(details);
        b.setTextColor(cf.get_button_text_color());
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                show_details_with_parent_activity(parent_activity,(BusinessDetails)v.getTag());
            }
        });

        return root_view;
    }

    /**
     * Loads the picture for one tile. The root view and the details are fixed at construction, and
     * a late download result is shown only if the image view's tag still points to these details.
     */
    private class ImageShowThread extends Thread
    {
        View root_view;
        BusinessDetails details;

        public ImageShowThread(View root_view, BusinessDetails details)
        {
            this.root_view = root_view;
            this.details = details;
        }

        @Override
        public void run()
        {
            final ImageView iv = (ImageView)root_view.findViewById(R.id.detail_image);
            // Decodes the stored photo bytes and then calls recycle_photo. A null bitmap means
            // there is no usable stored photo, which starts a download.
            Bitmap bitmap = details.decode_photo();
            details.recycle_photo();

            if (bitmap == null)
            {
                APIGateway ag = new APIGateway();
                // details is passed as the user state and comes back as bd. The downloaded bytes
                // are stored on it and persisted before anything is displayed.
                ag.DownloadImage(details, new ICallback()
                {
                    @Override
                    public void async_operation_completed(Object result, Object user_state)
                    {
                        final BusinessDetails bd = (BusinessDetails) user_state;
                        if(result != null)
                        {
                            bd.set_photo((byte[]) result);
                            bd.persist(true, false);

                            // View updates are posted to the main looper so they run on the UI
                            // thread, whichever thread delivers the download callback.
                            Handler refresh = new Handler(Looper.getMainLooper());
                            refresh.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    synchronized (iv)
                                    {
                                        // Only show the image if the view was not reused for other details meanwhile
                                        if (iv.getTag() == details)
                                        {
                                            // Decodes again from the bytes just stored, since the
                                            // earlier decode returned null.
                                            Bitmap b = details.decode_photo();
                                            show_bitmap_in_image_view(b, iv, details);
                                        }
                                    }
                                }
                            });
                        }
                        else
                        {
                            // A failed download still posts a display call, which falls back to
                            // get_first_possible_bitmap.
                            Handler refresh = new Handler(Looper.getMainLooper());
                            refresh.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    show_bitmap_in_image_view(null, iv, details);
                                }
                            });
                        }
                    }
                }, details);
            }
            else
            {
                show_bitmap_in_image_view(bitmap, iv, details);
            }
        }

        /**
         * A null bitmap is replaced by the item's first possible bitmap. Images and links span the
         * display width at the bitmap's height. Other types get a square cut from the width: on a
         * 1080-pixel display a product (divisor 3) is 360 by 360, and any other type (divisor 4)
         * is 270 by 270. The tag is reset to details so later checks still match.
         */
        private void show_bitmap_in_image_view(Bitmap bitmap,ImageView iv, BusinessDetails details)
        {
            if(bitmap == null)
            {
                bitmap = details.get_first_possible_bitmap();
            }

            iv.setImageBitmap(bitmap);
            iv.setTag(details);
            int h = VisualEffectsService.get_height_of_bitmap(bitmap);
            if(details.get_type().equals(BusinessDetails.TYPE_IMAGE) || details.get_type().equals(BusinessDetails.TYPE_LINK))
            {
                iv.getLayoutParams().height = h;
                iv.getLayoutParams().width = VisualEffectsService.get_display_width();
            }
            else
            {
                int divisor = (details.get_type().equals(BusinessDetails.TYPE_PRODUCT)) ? 3 : 4;

                int w = VisualEffectsService.get_display_width() / divisor;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
                iv.setLayoutParams(params);
            }
        }

    }

    /**
     * Persists every custom field before showing the result, so get_existing_custom_field can
     * prefill the same fields next time. A persist error is printed and skips the remaining fields
     * in the loop, but the dialog is still shown.
     */
    @Override
    public void async_operation_completed(Object result,Object user_state)
    {
        try
        {
            for(CustomField cf : all_custom_fields)
            {
                cf.persist();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable()
        {

            @Override
            public void run()
            {

                // Only a reply whose text is exactly "OK" counts as success.
                boolean success = result.toString().equals("OK");

                BusinessDetailsAdapter.this.show_order_submission_dialog(success);
            }
        });
    }

    public String order_ok()
    {
        return parent_activity.getResources().getString(R.string.order_success);
    }

    public String order_failed()
    {
        return parent_activity.getResources().getString(R.string.order_failure);
    }


    /**
     * Dismisses the wait dialog opened by submit_order. On success, OK empties the cart, sets
     * RESULT_OK and closes the screen. On failure, "Try again" calls submit_order again, which
     * rechecks the mandatory fields and rebuilds the order from the current cart. "No" closes the
     * screen without a result and leaves the cart as it is.
     */
    private void show_order_submission_dialog(final boolean success)
    {
        parent_activity.dismiss_wait_dialog();
        AlertDialog dialog = new AlertDialog.Builder(parent_activity).create();

        String message;
        if(success)
        {
            message = order_ok();
        }
        else
        {
            message = order_failed();
        }
        dialog.setMessage(message);

        String button_text = success ? "OK" : "Try again";

        final Business b = BusinessAndMeActivity.get_current_business();
        dialog.setButton(button_text, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                if(success)
                {
                    b.empty_shopping_cart();
                    parent_activity.setResult(Activity.RESULT_OK);
                    parent_activity.finish();
                }
                else
                {
                    submit_order();
                }
            }
        });

        if(!success)
        {
            dialog.setButton2("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    parent_activity.finish();
                }
            });
        }

        dialog.show();
    }

    /**
     * Link items keep their target in the description. Phone links start a call through
     * BusinessAndMeActivity.instance when that exists; when instance is null, they fall through to
     * the ACTION_VIEW intent used for other links. Non-link items open in a details screen.
     */
    public static void show_details_with_parent_activity(Activity parent_activity,BusinessDetails bd)
    {
        if(BusinessDetails.TYPE_LINK.equals(bd.get_type()))
        {
            String link = bd.get_details_description();
            if (BusinessDetails.is_link_stream(link) && BusinessAndMeActivity.instance != null)
            {
                // Stream links are not opened here
            }
            else if (BusinessDetails.is_link_phone(link) && BusinessAndMeActivity.instance != null)
            {
                BusinessAndMeActivity.instance.start_phone_call(link);
            }
            else
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                parent_activity.startActivity(browserIntent);
            }
        }
        else
        {
            ShowDetailsActivity.show_details(parent_activity,bd);
        }

    }

}
