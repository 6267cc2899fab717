package com.cymelia.circolato.qualita;

import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Validates a collection of JTextComponent. If the validation fails then 
 * it disables a JButton. If validation succeeds it enables back the JButton.
 */
public class JTextComponentValidator {
	/**
	 * Enables the submit button only when the extra condition holds and every component's text is
	 * valid.
	 */
	private final JTextComponent[] components;
	private final JButton submitButton;
	private final Supplier<Boolean> otherCondition;

	/* Factory method */

	static JTextComponentValidator attach(
		JButton submitButton,
		JTextComponent... components
	) {
		return new JTextComponentValidator(
			submitButton,
			() -> true,
			components
		);
	}

	static JTextComponentValidator attach(
		JButton submitButton,
		Supplier<Boolean> otherCondition,
		JTextComponent... components
	) {
		return new JTextComponentValidator(
			submitButton,
			otherCondition,
			components
		);
	}

	/**
	 * Attaches a document listener to each component that revalidates on every change.
	 */
	private JTextComponentValidator(
		JButton submitButton,
		Supplier<Boolean> otherCondition,
		JTextComponent... components
	) {
		this.submitButton = submitButton;
		this.components = components;
		this.otherCondition = otherCondition;
		
		for(JTextComponent component : components) {
			// Every insert, remove or attribute change revalidates, so the button follows edits as
			// they happen.
			component.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					validate();
				}
			
				@Override
				public void removeUpdate(DocumentEvent e) {
					validate();
				}
			
				@Override
				public void changedUpdate(DocumentEvent e) {
					validate();
				}
			});
		}
	}
	
	/**
	 * The extra condition is checked first; if it fails, the components are not inspected at all.
	 */
	void validate() {
		if(!otherCondition.get()) {
			submitButton.setEnabled(false);
			return;
		}
		
		for(JTextComponent component : components) {
			// A component can override the default rule by storing a Validator under the client
			// property "validator"; any other object there is ignored.
			Validator validator = DEFAULT_VALIDATOR;
			Object validatorClientProperty = component.getClientProperty("validator");
			if(validatorClientProperty != null && validatorClientProperty instanceof Validator) {
				validator = (Validator) validatorClientProperty;
			}
			// Stops at the first invalid component, leaving the button disabled.
			if(!validator.isValid(component.getText())) {
				submitButton.setEnabled(false);
				return;
			}
		}
		
		submitButton.setEnabled(true);
	}
	
	/**
	 * This default validator accepts any content that is neither null nor empty.
	 */
	private static Validator DEFAULT_VALIDATOR = new Validator() {

		@Override
		public boolean isValid(String text) {
			return text != null && !text.isEmpty();
		}
	};

	/**
	 * Check if the content of a TextBox is valid.
	 */
	public static interface Validator {
		boolean isValid(String text);
	}
}
