/*
 * Combined quantity-and-price cell that holds no value of its own; its editability comes from the
 * two underlying ticket fields in the shared form data.
 */
package com.brivania.java.android.form;

public class FormFieldQtyPrice extends FormField {
    public FormFieldQtyPrice(FormData formData, int fieldID) {
        super(formData, fieldID, "qty_price", null);
    }

    @Override
    public boolean isEditable() {
        // Editable when either underlying field is, so the cell stays active even if only one part
        // may change.
        return isEditableQty() || isEditablePrice();
    }

    // Field 3 is the quantity field
    public boolean isEditableQty() {
        return _formData.getField(FormDataTicket.QTY_ROW).isEditable();
    }

    // Field 4 is the price field
    public boolean isEditablePrice() {
        return _formData.getField(FormDataTicket.PRICE_ROW).isEditable();
    }
}
