/*
 * Represents one edit request rather than a drawn screen. It carries a caption, an InputField or
 * DateValue, the initial TextValue and a listener, and refresh opens the matching Android dialog.
 * Each construction overwrites the static current.
 */
package unnamed;

public final class EditItem extends Screen {

	public static EditItem current = null;
	
	public InputField inputField = null;
	public DateValue dateValue = null;
	public String label = "";
	public TextValue value = null;
	public TextListener listener = null;
	

	public EditItem(final String caption) {
		this.label = caption;
		this.inputField = null;
		this.dateValue = null;		
		current = this;
	}
	
	/**
	 * value must be set before refresh when a field is present, since its text seeds the dialog;
	 * if both fields are set, both dialogs open.
	 */
	public final void refresh() {
		if (inputField != null) 
			com.selvalix.android.InputDialogs.showTextInput(inputField, this, value.getText());
		if (dateValue != null) 
			com.selvalix.android.InputDialogs.showDateTimePicker(dateValue, this, value.getText());		
	}

	@Override
	public final void paint(final Painter graphics) {
	}

	public final void setInputField(InputField value) {
		this.inputField = value;
	}
	
	public final void setDateValue(DateValue value) {
		this.dateValue = value;
	}	
	
	public final void setValue(TextValue value) {
		this.value = value;
	}
	
	
	public final void setListener(TextListener value) {
		this.listener = value;
	}

}
