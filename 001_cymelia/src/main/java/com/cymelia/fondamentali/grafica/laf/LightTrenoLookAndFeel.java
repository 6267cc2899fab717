/*
 * Builds a light-grey Swing theme on top of Nimbus by taking the Nimbus defaults table once, then
 * overwriting and adding entries. It sets base palette colours, window borders and the root pane
 * UI, bundled TrueType fonts, and painter objects for buttons, text fields, spinners, scroll bars,
 * tabs, table headers and menus. getDefaults caches the table on its first call, and
 * populateWithStandard fills it through a fixed sequence of setter methods. That order matters
 * because later setters read colours stored by earlier ones, such as nimbusLightBackground from
 * the palette step and activeCaptionText from the window step. The inner TrenoProperty resolves
 * Frame-level keys lazily from the cached table each time they are read.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Extends Nimbus, so every key and behaviour not overwritten below is the one NimbusLookAndFeel
 * supplies.
 */
public class LightTrenoLookAndFeel extends NimbusLookAndFeel {

	/**
	 * Cached defaults table, null until the first getDefaults call returns. TrenoProperty reads
	 * this field directly, so its values can only resolve once the field has been assigned.
	 */
	private UIDefaults uiDefaults;

	/**
	 * Builds the table on the first call and then returns the same instance every time, so entries
	 * that other code puts into it later persist across calls.
	 */
	@Override
	public UIDefaults getDefaults() {
		if (uiDefaults == null) {
			// The field is still null here, so the first argument is null; populateWithStandard
			// replaces it with the Nimbus table. The field is assigned only after the whole
			// population sequence returns.
			uiDefaults = populateWithStandard(uiDefaults, "Frame");
		}
		return uiDefaults;
	}

	/**
	 * Starts from the Nimbus table and applies each themed group in place, returning that same
	 * table. componentKey names the component whose foreground, background, font and disabled keys
	 * get lazy fallbacks. The call order is a dependency chain: the palette goes first because
	 * most later groups read nimbusLightBackground or control, and the window settings precede the
	 * arrow colours because those copy activeCaptionText and inactiveCaptionText.
	 */
	protected UIDefaults populateWithStandard(UIDefaults defaults, String componentKey) {
		// Every later put modifies this Nimbus-built table directly; the incoming argument is
		// never read.
		defaults = super.getDefaults();

		// Custom entry stored beside the standard keys, so any code that holds these defaults can
		// fetch the colour by name.
		defaults.put("TrenoLookAndFeel.coloreRigaGiallaTimetable", new Color(196, 157, 20));

		// Must run before the groups below: they call getColor("nimbusLightBackground") and
		// getColor("control") and would otherwise read the Nimbus values instead of the greys set
		// here.
		setImpostazioniColoriNimbus(defaults);
		// Runs before setImpostazioniColoriFrecceGeneriche, which derives its arrow colours from
		// the activeCaptionText and inactiveCaptionText values stored here.
		setImpostazioniFinestre(defaults, componentKey);
		setImpostazioniColoriFrecceGeneriche(defaults);
		setImpostazioniListe(defaults);
		// Runs after setImpostazioniFinestre, so the Frame.font put here replaces whatever entry
		// the window step left under that key.
		setImpostazioniFonts(defaults);
		setImpostazioniTrenoOptionPane(defaults);
		setImpostazioniScrollBar(defaults);
		setImpostazioniTabbedPane(defaults);
		setImpostazioniTable(defaults);
		setImpostazioniTableHeader(defaults);
		setImpostazioniControlliVari(defaults);
		setImpostazioniSeparators(defaults);
		setImpostazioniMenuBar(defaults);

		return defaults;

	}

	/**
	 * Reads a bundled TrueType file from the classpath and registers it with the local graphics
	 * environment. Registering makes its family name usable by the Font constructors in
	 * setImpostazioniFonts. Returns false when reading or parsing fails with IOException or
	 * FontFormatException, and true otherwise.
	 */
	private boolean loadFont(String filename) {
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// The path is the fonts folder beside this class plus the name and ".ttf", so
			// "Roboto-Thin" resolves to
			// /com/cymelia/fondamentali/grafica/laf/fonts/Roboto-Thin.ttf.
			InputStream is = getClass().getResourceAsStream("/com/cymelia/fondamentali/grafica/laf/fonts/" + filename + ".ttf");
			ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, is));
			return true;
		} catch (IOException | FontFormatException e) {
			return false;
		}
	}

	/**
	 * Returning true tells Swing this look and feel can draw frame and dialog decorations itself
	 * when an application asks for look-and-feel decorated windows. The root pane UI and frame
	 * border registered in setImpostazioniFinestre are the entries installed for those windows.
	 */
	@Override
	public boolean getSupportsWindowDecorations() {
		return true;
	}

	/**
	 * Registers one separator colour and a custom painter for enabled separators.
	 */
	private void setImpostazioniSeparators(UIDefaults defaults) {

		Color coloreSeparatorButtonDefault = new Color(20, 20, 20);

		defaults.put("TrenoLookAndFeel.coloreSeparator", coloreSeparatorButtonDefault);

		defaults.put("Separator[Enabled].backgroundPainter", new TrenoSeparatorPainter());

	}

	/**
	 * Defines the border and fill colour for each button state, builds one painter per state under
	 * GenericButton keys, and then points Button, ToggleButton, ComboBox and spinner-field keys at
	 * those same painter objects. Text, formatted and password fields get their own painters plus
	 * colour aliases. Any state key not put here keeps the painter Nimbus supplied.
	 */
	private void setImpostazioniControlliVari(UIDefaults defaults) {
		// Same blue as the nimbusFocus value set in setImpostazioniColoriNimbus; focused states
		// use it as their border colour.
		Color coloreBordoButtonFocused = new Color(115, 164, 209);
		Color coloreBordoButtonDefault = new Color(20, 20, 20);
		Color coloreBordoButtonDisabled = new Color(130, 130, 130);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocusedMouseOver", coloreBordoButtonFocused);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocusedPressed", coloreBordoButtonFocused);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocused", coloreBordoButtonFocused);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultMouseOver", coloreBordoButtonDefault);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultPressed", coloreBordoButtonDefault);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefault", coloreBordoButtonDefault);

		// brighter divides each channel by 0.7 and truncates, so (130,130,130) becomes
		// (185,185,185) for disabled-and-selected borders.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDisabledSelected", coloreBordoButtonDisabled.brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDisabled", coloreBordoButtonDisabled);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoEnabled", coloreBordoButtonDefault);

		// The blue (115,164,209) brightens to (164,234,255); the blue channel reaches 298 and is
		// capped at 255. Every focused-and-selected variant uses this lighter blue.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedMouseOverSelected", coloreBordoButtonFocused.brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedMouseOver", coloreBordoButtonFocused);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedPressedSelected", coloreBordoButtonFocused.brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedPressed", coloreBordoButtonFocused);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedSelected", coloreBordoButtonFocused.brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocused", coloreBordoButtonFocused);

		// The near-black (20,20,20) brightens only slightly, to (28,28,28), so selected borders
		// stay dark.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoMouseOverSelected", coloreBordoButtonDefault.brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoMouseOver", coloreBordoButtonDefault);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoPressedSelected", coloreBordoButtonDefault.brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoPressed", coloreBordoButtonDefault);

		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoSelected", coloreBordoButtonDefault);

		// nimbusLightBackground is (200,200,200) at this point, and 200/0.7 is about 285, capped
		// at 255. Every brighter fill below is therefore white, however many times brighter is
		// chained, while unbrightened fills stay at 200 grey.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocusedMouseOver", defaults.getColor("nimbusLightBackground").brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocusedPressed", defaults.getColor("nimbusLightBackground").brighter().brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocused", defaults.getColor("nimbusLightBackground"));

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultMouseOver", defaults.getColor("nimbusLightBackground").brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultPressed", defaults.getColor("nimbusLightBackground").brighter().brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefault", defaults.getColor("nimbusLightBackground"));

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabledSelected", defaults.getColor("nimbusLightBackground").brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabled", defaults.getColor("nimbusLightBackground"));

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoEnabled", defaults.getColor("nimbusLightBackground"));

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedMouseOverSelected", defaults.getColor("nimbusLightBackground").brighter().brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedMouseOver", defaults.getColor("nimbusLightBackground").brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedPressedSelected", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedPressed", defaults.getColor("nimbusLightBackground").brighter().brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedSelected", defaults.getColor("nimbusLightBackground").brighter());

		// The plain Focused fill is a fixed (240,240,240) rather than a value derived from
		// nimbusLightBackground.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocused", new Color(240, 240, 240));

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoMouseOverSelected", defaults.getColor("nimbusLightBackground").brighter().brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoMouseOver", defaults.getColor("nimbusLightBackground").brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoPressedSelected", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoPressed", defaults.getColor("nimbusLightBackground").brighter().brighter());

		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoSelected", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());

		// One painter instance per state; the Tipo constant passed in names the state that the
		// painter is registered for.
		defaults.put("GenericButton[Default+Focused+MouseOver].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_FOCUSED_MOUSEHOVER));
		defaults.put("GenericButton[Default+Focused+Pressed].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_FOCUSED_PRESSED));
		defaults.put("GenericButton[Default+Focused].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_FOCUSED));
		defaults.put("GenericButton[Default+MouseOver].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_MOUSEHOVER));
		defaults.put("GenericButton[Default+Pressed].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_PRESSED));
		defaults.put("GenericButton[Default].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT));
		defaults.put("GenericButton[Disabled+Selected].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DISABLED_SELECTED));
		defaults.put("GenericButton[Disabled].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DISABLED));
		defaults.put("GenericButton[Enabled].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.ENABLED));
		defaults.put("GenericButton[Focused+MouseOver+Selected].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.FOCUSED_MOUSEHOVER_SELECTED));
		defaults.put("GenericButton[Focused+MouseOver].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.FOCUSED_MOUSEHOVER));
		defaults.put("GenericButton[Focused+Pressed+Selected].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.FOCUSED_PRESSED_SELECTED));
		defaults.put("GenericButton[Focused+Pressed].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.FOCUSED_PRESSED));
		defaults.put("GenericButton[Focused+Selected].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.FOCUSED_SELECTED));
		defaults.put("GenericButton[Focused].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.FOCUSED));
		defaults.put("GenericButton[MouseOver+Selected].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.MOUSEHOVER_SELECTED));
		defaults.put("GenericButton[MouseOver].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.MOUSEHOVER));
		defaults.put("GenericButton[Pressed+Selected].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.PRESSED_SELECTED));
		defaults.put("GenericButton[Pressed].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.PRESSED));
		defaults.put("GenericButton[Selected].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.SELECTED));

		// Each line copies the painter reference currently stored under the GenericButton key, so
		// those keys must be filled first. A GenericButton key re-put later would not change the
		// Button entries. Button receives no Selected or Disabled+Selected entries here.
		defaults.put("Button[Default+Focused+MouseOver].backgroundPainter", defaults.get("GenericButton[Default+Focused+MouseOver].backgroundPainter"));
		defaults.put("Button[Default+Focused+Pressed].backgroundPainter", defaults.get("GenericButton[Default+Focused+Pressed].backgroundPainter"));
		defaults.put("Button[Default+Focused].backgroundPainter", defaults.get("GenericButton[Default+Focused].backgroundPainter"));
		defaults.put("Button[Default+MouseOver].backgroundPainter", defaults.get("GenericButton[Default+MouseOver].backgroundPainter"));
		defaults.put("Button[Default+Pressed].backgroundPainter", defaults.get("GenericButton[Default+Pressed].backgroundPainter"));
		defaults.put("Button[Default].backgroundPainter", defaults.get("GenericButton[Default].backgroundPainter"));
		defaults.put("Button[Disabled].backgroundPainter", defaults.get("GenericButton[Disabled].backgroundPainter"));
		defaults.put("Button[Enabled].backgroundPainter", defaults.get("GenericButton[Enabled].backgroundPainter"));
		defaults.put("Button[Focused+MouseOver].backgroundPainter", defaults.get("GenericButton[Focused+MouseOver].backgroundPainter"));
		defaults.put("Button[Focused+Pressed].backgroundPainter", defaults.get("GenericButton[Focused+Pressed].backgroundPainter"));
		defaults.put("Button[Focused].backgroundPainter", defaults.get("GenericButton[Focused].backgroundPainter"));
		defaults.put("Button[MouseOver].backgroundPainter", defaults.get("GenericButton[MouseOver].backgroundPainter"));
		defaults.put("Button[Pressed].backgroundPainter", defaults.get("GenericButton[Pressed].backgroundPainter"));

		// Toggle buttons take all twenty GenericButton states, including the Selected combinations
		// that a pressed-in toggle shows.
		defaults.put("ToggleButton[Default+Focused+MouseOver].backgroundPainter", defaults.get("GenericButton[Default+Focused+MouseOver].backgroundPainter"));
		defaults.put("ToggleButton[Default+Focused+Pressed].backgroundPainter", defaults.get("GenericButton[Default+Focused+Pressed].backgroundPainter"));
		defaults.put("ToggleButton[Default+Focused].backgroundPainter", defaults.get("GenericButton[Default+Focused].backgroundPainter"));
		defaults.put("ToggleButton[Default+MouseOver].backgroundPainter", defaults.get("GenericButton[Default+MouseOver].backgroundPainter"));
		defaults.put("ToggleButton[Default+Pressed].backgroundPainter", defaults.get("GenericButton[Default+Pressed].backgroundPainter"));
		defaults.put("ToggleButton[Default].backgroundPainter", defaults.get("GenericButton[Default].backgroundPainter"));
		defaults.put("ToggleButton[Disabled+Selected].backgroundPainter", defaults.get("GenericButton[Disabled+Selected].backgroundPainter"));
		defaults.put("ToggleButton[Disabled].backgroundPainter", defaults.get("GenericButton[Disabled].backgroundPainter"));
		defaults.put("ToggleButton[Enabled].backgroundPainter", defaults.get("GenericButton[Enabled].backgroundPainter"));
		defaults.put("ToggleButton[Focused+MouseOver+Selected].backgroundPainter", defaults.get("GenericButton[Focused+MouseOver+Selected].backgroundPainter"));
		defaults.put("ToggleButton[Focused+MouseOver].backgroundPainter", defaults.get("GenericButton[Focused+MouseOver].backgroundPainter"));
		defaults.put("ToggleButton[Focused+Pressed+Selected].backgroundPainter", defaults.get("GenericButton[Focused+Pressed+Selected].backgroundPainter"));
		defaults.put("ToggleButton[Focused+Pressed].backgroundPainter", defaults.get("GenericButton[Focused+Pressed].backgroundPainter"));
		defaults.put("ToggleButton[Focused+Selected].backgroundPainter", defaults.get("GenericButton[Focused+Selected].backgroundPainter"));
		defaults.put("ToggleButton[Focused].backgroundPainter", defaults.get("GenericButton[Focused].backgroundPainter"));
		defaults.put("ToggleButton[MouseOver+Selected].backgroundPainter", defaults.get("GenericButton[MouseOver+Selected].backgroundPainter"));
		defaults.put("ToggleButton[MouseOver].backgroundPainter", defaults.get("GenericButton[MouseOver].backgroundPainter"));
		defaults.put("ToggleButton[Pressed+Selected].backgroundPainter", defaults.get("GenericButton[Pressed+Selected].backgroundPainter"));
		defaults.put("ToggleButton[Pressed].backgroundPainter", defaults.get("GenericButton[Pressed].backgroundPainter"));
		defaults.put("ToggleButton[Selected].backgroundPainter", defaults.get("GenericButton[Selected].backgroundPainter"));

		// Combo boxes share the same painter objects as buttons, so a single painter instance
		// serves several component keys.
		defaults.put("ComboBox[Default+Focused+MouseOver].backgroundPainter", defaults.get("GenericButton[Default+Focused+MouseOver].backgroundPainter"));
		defaults.put("ComboBox[Default+Focused+Pressed].backgroundPainter", defaults.get("GenericButton[Default+Focused+Pressed].backgroundPainter"));
		defaults.put("ComboBox[Default+Focused].backgroundPainter", defaults.get("GenericButton[Default+Focused].backgroundPainter"));
		defaults.put("ComboBox[Default+MouseOver].backgroundPainter", defaults.get("GenericButton[Default+MouseOver].backgroundPainter"));
		defaults.put("ComboBox[Default+Pressed].backgroundPainter", defaults.get("GenericButton[Default+Pressed].backgroundPainter"));
		defaults.put("ComboBox[Default].backgroundPainter", defaults.get("GenericButton[Default].backgroundPainter"));
		defaults.put("ComboBox[Disabled+Selected].backgroundPainter", defaults.get("GenericButton[Disabled+Selected].backgroundPainter"));
		defaults.put("ComboBox[Disabled].backgroundPainter", defaults.get("GenericButton[Disabled].backgroundPainter"));
		defaults.put("ComboBox[Enabled].backgroundPainter", defaults.get("GenericButton[Enabled].backgroundPainter"));
		defaults.put("ComboBox[Focused+MouseOver+Selected].backgroundPainter", defaults.get("GenericButton[Focused+MouseOver+Selected].backgroundPainter"));
		defaults.put("ComboBox[Focused+MouseOver].backgroundPainter", defaults.get("GenericButton[Focused+MouseOver].backgroundPainter"));
		defaults.put("ComboBox[Focused+Pressed+Selected].backgroundPainter", defaults.get("GenericButton[Focused+Pressed+Selected].backgroundPainter"));
		defaults.put("ComboBox[Focused+Pressed].backgroundPainter", defaults.get("GenericButton[Focused+Pressed].backgroundPainter"));
		defaults.put("ComboBox[Focused+Selected].backgroundPainter", defaults.get("GenericButton[Focused+Selected].backgroundPainter"));
		defaults.put("ComboBox[Focused].backgroundPainter", defaults.get("GenericButton[Focused].backgroundPainter"));
		defaults.put("ComboBox[MouseOver+Selected].backgroundPainter", defaults.get("GenericButton[MouseOver+Selected].backgroundPainter"));
		defaults.put("ComboBox[MouseOver].backgroundPainter", defaults.get("GenericButton[MouseOver].backgroundPainter"));
		defaults.put("ComboBox[Pressed+Selected].backgroundPainter", defaults.get("GenericButton[Pressed+Selected].backgroundPainter"));
		defaults.put("ComboBox[Pressed].backgroundPainter", defaults.get("GenericButton[Pressed].backgroundPainter"));
		defaults.put("ComboBox[Selected].backgroundPainter", defaults.get("GenericButton[Selected].backgroundPainter"));

		// The combo arrow is drawn with the LEFT direction in each of its four states.
		defaults.put("ComboBox:\"ComboBox.arrowButton\"[Enabled].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.LEFT, TrenoArrowPainter.Tipo.ENABLED));
		defaults.put("ComboBox:\"ComboBox.arrowButton\"[Disabled].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.LEFT, TrenoArrowPainter.Tipo.DISABLED));
		defaults.put("ComboBox:\"ComboBox.arrowButton\"[MouseOver].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.LEFT, TrenoArrowPainter.Tipo.MOUSEOVER));
		defaults.put("ComboBox:\"ComboBox.arrowButton\"[Pressed].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.LEFT, TrenoArrowPainter.Tipo.PRESSED));

		// The spinner's text field background reuses button painters, so it has the same border
		// and fill as the buttons in the matching state.
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Disabled].backgroundPainter", defaults.get("GenericButton[Disabled].backgroundPainter"));
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Enabled].backgroundPainter", defaults.get("GenericButton[Enabled].backgroundPainter"));
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Focused+Selected].backgroundPainter", defaults.get("GenericButton[Focused+Selected].backgroundPainter"));
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Focused].backgroundPainter", defaults.get("GenericButton[Focused].backgroundPainter"));
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Selected].backgroundPainter", defaults.get("GenericButton[Selected].backgroundPainter"));

		// The next button draws UP and the previous button draws DOWN. Focused and
		// Focused+MouseOver use the PRESSED arrow style rather than a focus style of their own.
		defaults.put("Spinner:\"Spinner.nextButton\"[Disabled].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.UP, TrenoArrowPainter.Tipo.DISABLED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Enabled].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.UP, TrenoArrowPainter.Tipo.ENABLED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+MouseOver].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.UP, TrenoArrowPainter.Tipo.PRESSED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.UP, TrenoArrowPainter.Tipo.PRESSED));
		defaults.put("Spinner:\"Spinner.nextButton\"[MouseOver].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.UP, TrenoArrowPainter.Tipo.MOUSEOVER));
		defaults.put("Spinner:\"Spinner.nextButton\"[Pressed].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.UP, TrenoArrowPainter.Tipo.PRESSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Disabled].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.DOWN, TrenoArrowPainter.Tipo.DISABLED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Enabled].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.DOWN, TrenoArrowPainter.Tipo.ENABLED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Focused+MouseOver].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.DOWN, TrenoArrowPainter.Tipo.PRESSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Focused].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.DOWN, TrenoArrowPainter.Tipo.PRESSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[MouseOver].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.DOWN, TrenoArrowPainter.Tipo.MOUSEOVER));
		defaults.put("Spinner:\"Spinner.previousButton\"[Pressed].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.DOWN, TrenoArrowPainter.Tipo.PRESSED));

		// The spinner's arrow-button backgrounds use a separate painter that takes the button's
		// orientation (NEXT or PREVIOUS) as well as its state.
		defaults.put("Spinner:\"Spinner.nextButton\"[Disabled].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,
				TrenoSpinnerArrowBackgroundPainter.Tipo.DISABLED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Enabled].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,
				TrenoSpinnerArrowBackgroundPainter.Tipo.ENABLED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+MouseOver].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,
				TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED_MOUSEHOVER));
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+Pressed].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,
				TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED_PRESSED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,
				TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED));
		defaults.put("Spinner:\"Spinner.nextButton\"[MouseOver].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,
				TrenoSpinnerArrowBackgroundPainter.Tipo.MOUSEHOVER));
		defaults.put("Spinner:\"Spinner.nextButton\"[Pressed].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,
				TrenoSpinnerArrowBackgroundPainter.Tipo.PRESSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Disabled].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,
				TrenoSpinnerArrowBackgroundPainter.Tipo.DISABLED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Enabled].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,
				TrenoSpinnerArrowBackgroundPainter.Tipo.ENABLED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Focused+MouseOver].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,
				TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED_MOUSEHOVER));
		defaults.put("Spinner:\"Spinner.previousButton\"[Focused+Pressed].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,
				TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED_PRESSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Focused].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,
				TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[MouseOver].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,
				TrenoSpinnerArrowBackgroundPainter.Tipo.MOUSEHOVER));
		defaults.put("Spinner:\"Spinner.previousButton\"[Pressed].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,
				TrenoSpinnerArrowBackgroundPainter.Tipo.PRESSED));

		// nimbusDisabledText is (128,128,128) here, so disabled button text becomes (182,182,182).
		defaults.put("Button.disabledText", defaults.getColor("nimbusDisabledText").brighter());
		// Copies the Color stored under text, (30,30,30) from the palette step.
		defaults.put("Button.foreground", defaults.get("text"));

		// Text fields get their own key names for the button colours. getColor returns the stored
		// value only when it is a Color, so these aliases depend on the GenericButton keys put
		// above.
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoEnabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoEnabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoFocused", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocused"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoDisabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDisabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoSelected", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultSelected"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoEnabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoEnabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoSelected", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoSelected"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoFocused", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocused"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoDisabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabled"));

		// painter codes: 1-4 background (disabled, focused, enabled, selected), 5-8 border (same order)
		defaults.put("TextField[Disabled].backgroundPainter", new TrenoTextFieldPainter(1));
		defaults.put("TextField[Disabled].borderPainter", new TrenoTextFieldPainter(5));
		defaults.put("TextField[Enabled].backgroundPainter", new TrenoTextFieldPainter(3));
		defaults.put("TextField[Focused].backgroundPainter", new TrenoTextFieldPainter(2));
		defaults.put("TextField[Enabled].borderPainter", new TrenoTextFieldPainter(7));
		defaults.put("TextField[Selected].backgroundPainter", new TrenoTextFieldPainter(4));
		defaults.put("TextField[Focused].borderPainter", new TrenoTextFieldPainter(6));
		defaults.put("TextField[Selected].borderPainter", new TrenoTextFieldPainter(8));

		// Formatted text fields use the same numeric painter codes as TextField, but each key gets
		// a new painter instance.
		defaults.put("FormattedTextField[Disabled].backgroundPainter", new TrenoTextFieldPainter(1));
		defaults.put("FormattedTextField[Disabled].borderPainter", new TrenoTextFieldPainter(5));
		defaults.put("FormattedTextField[Enabled].backgroundPainter", new TrenoTextFieldPainter(3));
		defaults.put("FormattedTextField[Focused].backgroundPainter", new TrenoTextFieldPainter(2));
		defaults.put("FormattedTextField[Enabled].borderPainter", new TrenoTextFieldPainter(7));
		defaults.put("FormattedTextField[Selected].backgroundPainter", new TrenoTextFieldPainter(4));
		defaults.put("FormattedTextField[Focused].borderPainter", new TrenoTextFieldPainter(6));
		defaults.put("FormattedTextField[Selected].borderPainter", new TrenoTextFieldPainter(8));

		defaults.put("TrenoLookAndFeel.TextField:coloreBordoEnabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoEnabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoFocused", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocused"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoDisabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDisabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoSelected", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultSelected"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoEnabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoEnabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoSelected", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoSelected"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoFocused", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocused"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoDisabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabled"));

		// Password fields follow the same code scheme: 1 to 4 for backgrounds, 5 to 8 for borders.
		defaults.put("PasswordField[Disabled].backgroundPainter", new TrenoTextFieldPainter(1));
		defaults.put("PasswordField[Disabled].borderPainter", new TrenoTextFieldPainter(5));
		defaults.put("PasswordField[Enabled].backgroundPainter", new TrenoTextFieldPainter(3));
		defaults.put("PasswordField[Focused].backgroundPainter", new TrenoTextFieldPainter(2));
		defaults.put("PasswordField[Enabled].borderPainter", new TrenoTextFieldPainter(7));
		defaults.put("PasswordField[Selected].backgroundPainter", new TrenoTextFieldPainter(4));
		defaults.put("PasswordField[Focused].borderPainter", new TrenoTextFieldPainter(6));
		defaults.put("PasswordField[Selected].borderPainter", new TrenoTextFieldPainter(8));

	}

	/**
	 * Installs custom thumb and track painters and collapses the arrow buttons. It also stores
	 * thumb and arrow colours that the painters can look up by state.
	 */
	private void setImpostazioniScrollBar(UIDefaults defaults) {

		// The thumb gets a separate painter for the enabled, mouse-over and pressed states; the
		// track is drawn with the BARRA_SFONDO type.
		defaults.put("ScrollBar:ScrollBarThumb[Enabled].backgroundPainter", new TrenoScrollBarPainter(TrenoScrollBarPainter.Tipo.BARRA_NO_MOUSE_OVER));
		defaults.put("ScrollBar:ScrollBarThumb[MouseOver].backgroundPainter", new TrenoScrollBarPainter(TrenoScrollBarPainter.Tipo.BARRA_MOUSE_OVER));
		defaults.put("ScrollBar:ScrollBarTrack[Enabled].backgroundPainter", new TrenoScrollBarPainter(TrenoScrollBarPainter.Tipo.BARRA_SFONDO));
		defaults.put("ScrollBar:ScrollBarThumb[Pressed].backgroundPainter", new TrenoScrollBarPainter(TrenoScrollBarPainter.Tipo.BARRA_PRESSED));

		// A button size of 0, together with zero margins and gaps, leaves no room for the
		// increment and decrement buttons, so the thumb and track use the full length of the bar.
		defaults.put("ScrollBar:\"ScrollBar.button\".size", 0);
		defaults.put("ScrollBar:\"ScrollBar.button\".contentMargins", new Insets(0, 0, 0, 0));
		defaults.put("ScrollBar.decrementButtonGap", 0);
		defaults.put("ScrollBar.incrementButtonGap", 0);

		// (177,178,172).brighter() gives (252,254,245), the pressed thumb fill.
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraPressed", (new Color(177, 178, 172)).brighter());
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoBarraPressed", new Color(20, 20, 20));

		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraDefault", new Color(217, 218, 212));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoBarraDefault", new Color(20, 20, 20));

		// The track border colour equals nimbusLightBackground, so it matches the light background
		// grey.
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoSfondo", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraHover", new Color(237, 238, 232));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoBarraHover", new Color(20, 20, 20));

		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoFrecciaDefault", (new Color(177, 178, 172)));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoFrecciaDefault", new Color(20, 20, 20));

		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoFrecciaHover", (new Color(207, 208, 202)));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoFrecciaHover", new Color(20, 20, 20));

		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoFrecciaPressed", (new Color(207, 208, 202)));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoFrecciaPressed", new Color(20, 20, 20));

	}

	/**
	 * Sets the Nimbus base palette keys to a light grey scheme: nimbusBase and
	 * nimbusLightBackground are both (200,200,200), control is (226,226,226), and text is dark
	 * (30,30,30). Many later groups read these keys, so this must run first.
	 */
	private void setImpostazioniColoriNimbus(UIDefaults defaults) {

		defaults.put("control", new Color(226, 226, 226));
		defaults.put("info", new Color(128, 128, 128));
		defaults.put("nimbusBase", new Color(200, 200, 200));
		defaults.put("nimbusAlertYellow", new Color(248, 187, 0));
		defaults.put("nimbusDisabledText", new Color(128, 128, 128));
		defaults.put("nimbusFocus", new Color(115, 164, 209));
		defaults.put("nimbusGreen", new Color(176, 179, 50));
		defaults.put("nimbusInfoBlue", new Color(66, 139, 221));
		defaults.put("nimbusLightBackground", new Color(200, 200, 200));
		defaults.put("nimbusOrange", new Color(191, 98, 4));
		defaults.put("nimbusRed", new Color(169, 46, 34));
		defaults.put("nimbusSelectedText", new Color(230, 230, 230));
		defaults.put("nimbusSelectionBackground", new Color(80, 80, 80));
		defaults.put("text", new Color(30, 30, 30));

		// Zero content margins remove the padding Nimbus puts around scroll pane contents.
		defaults.put("ScrollPane.contentMargins", new Insets(0, 0, 0, 0));
		defaults.put("Menu[Enabled].textForeground", new Color(30, 30, 30));
		defaults.put("MenuItem[Enabled].textForeground", new Color(30, 30, 30));

		defaults.put("List.textForeground", new Color(30, 30, 30));
		// Stores the Color object that nimbusLightBackground holds at this moment, not a link to
		// the key.
		defaults.put("List.textBackground", defaults.get("nimbusLightBackground"));

		defaults.put("Separator.background", new Color(30, 30, 30));
		defaults.put("Separator.foreground", new Color(30, 30, 30));
	}

	/**
	 * getDerivedColor with all offsets zero yields the colour of the named base key unchanged,
	 * tied to that key rather than copied as a fixed value; false requests a colour that is not a
	 * UIResource.
	 */
	private void setImpostazioniListe(UIDefaults defaults) {
		defaults.put("List[Selected].textForeground", getDerivedColor("nimbusSelectedText", 0.000000f, 0.000000f, 0.000000f, 0, false));
		defaults.put("List[Selected].textBackground", getDerivedColor("nimbusSelectionBackground", 0.000000f, 0.000000f, 0.000000f, 0, false));

		defaults.put("List[Disabled+Selected].textBackground", getDerivedColor("nimbusSelectionBackground", 0.000000f, 0.000000f, 0.000000f, 0, false));
		defaults.put("List[Disabled].textForeground", getDerivedColor("nimbusDisabledText", 0.000000f, 0.000000f, 0.000000f, 0, false));
		defaults.put("List:\"List.cellRenderer\"[Disabled].background", getDerivedColor("nimbusSelectionBackground", 0.000000f, 0.000000f, 0.000000f, 0, false));
	}

	/**
	 * Sets row striping and cell colours: alternate rows get (160,160,160), while the renderer
	 * background is (230,230,230).
	 */
	private void setImpostazioniTable(UIDefaults defaults) {
		defaults.put("Table.alternateRowColor", new Color(160, 160, 160));
		// Wrapping the colour in ColorUIResource marks it as supplied by the look and feel, so
		// Swing replaces it when the look and feel changes instead of treating it as set by the
		// application.
		defaults.put("Table:\"Table.cellRenderer\".background", new ColorUIResource((new Color(230, 230, 230))));
		// Selected row text follows nimbusSelectedText, (230,230,230), which stands out against
		// the (80,80,80) selection background.
		defaults.put("Table[Enabled+Selected].textForeground", getDerivedColor("nimbusSelectedText", 0.000000f, 0.000000f, 0.000000f, 0, false));
	}

	/**
	 * Installs the custom root pane UI and frame border for windows and dialogs, adds lazy
	 * fallbacks for the componentKey keys, and sets caption and option pane colours. The caption
	 * text colours stored here feed the arrow colours set later.
	 */
	private void setImpostazioniFinestre(UIDefaults defaults, String componentKey) {
		// UIManager resolves the RootPaneUI class ID to this class name when it creates root pane
		// UIs.
		defaults.put("RootPaneUI", TrenoRootPaneUI.class.getName());

		// A single border instance is shared by the frame and by every dialog type listed below.
		TrenoFrameBorder tfb = new TrenoFrameBorder();
		defaults.put("RootPane.frameBorder", tfb);
		defaults.put("RootPane.colorChooserDialogBorder", tfb);
		defaults.put("RootPane.errorDialogBorder", tfb);
		defaults.put("RootPane.fileChooserDialogBorder", tfb);
		defaults.put("RootPane.informationDialogBorder", tfb);
		defaults.put("RootPane.plainDialogBorder", tfb);
		defaults.put("RootPane.questionDialogBorder", tfb);
		defaults.put("RootPane.warningDialogBorder", tfb);
		defaults.put("FrameTitlePane.dimension", new Dimension(50, 24));

		// FRAME
		String key = componentKey + ".foreground";
		// Each fallback is added only when the Nimbus table lacks the key, and its value is
		// resolved lazily by TrenoProperty on every read. With componentKey "Frame", reading
		// Frame.disabledText tries Frame[Disabled].textForeground, then
		// Frame[Enabled].textForeground, then textForeground.
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "textForeground"));
		}
		key = componentKey + ".background";
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "background"));
		}
		// With componentKey "Frame", setImpostazioniFonts later puts a fixed Quicksand font under
		// Frame.font, replacing any fallback placed here.
		key = componentKey + ".font";
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "font"));
		}
		key = componentKey + ".disabledText";
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "Disabled", "textForeground"));
		}
		key = componentKey + ".disabled";
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "Disabled", "background"));
		}

		// Both caption backgrounds use the light grey; active caption text is (20,20,20) and
		// inactive caption text is (100,100,100).
		defaults.put("inactiveCaption", defaults.get("nimbusLightBackground"));
		defaults.put("inactiveCaptionText", new Color(100, 100, 100));
		defaults.put("inactiveCaptionBorder", new Color(230, 230, 230));

		// Copies the control grey (226,226,226) set by the palette step.
		defaults.put("OptionPane.background", defaults.get("control"));
		defaults.put("OptionPane.messagebackground", defaults.get("control"));

		defaults.put("OptionPane.errorDialog.titlePane.background", defaults.get("nimbusLightBackground"));
		defaults.put("OptionPane.errorDialog.titlePane.foreground", new Color(240, 240, 240));
		defaults.put("OptionPane.errorDialog.titlePane.shadow", new Color(18, 30, 49));
		defaults.put("OptionPane.questionDialog.titlePane.background", defaults.get("nimbusLightBackground"));
		defaults.put("OptionPane.questionDialog.titlePane.foreground", new Color(240, 240, 240));
		defaults.put("OptionPane.questionDialog.titlePane.shadow", new Color(18, 30, 49));
		defaults.put("OptionPane.warningDialog.titlePane.background", defaults.get("nimbusLightBackground"));
		defaults.put("OptionPane.warningDialog.titlePane.foreground", new Color(240, 240, 240));
		defaults.put("OptionPane.warningDialog.titlePane.shadow", new Color(18, 30, 49));

		defaults.put("activeCaption", defaults.get("nimbusLightBackground"));
		defaults.put("activeCaptionText", new Color(20, 20, 20));
		defaults.put("activeCaptionBorder", new Color(18, 30, 49));
	}

	/**
	 * Registers the bundled font files and then defines named fonts that refer to those families.
	 * Each loadFont result is ignored, so a file that fails to load does not stop the sequence.
	 */
	private void setImpostazioniFonts(UIDefaults defaults) {
		loadFont("Quicksand-Bold");
		loadFont("Quicksand-Light");
		loadFont("Quicksand-Regular");

		loadFont("LiberationSans-Bold");
		loadFont("LiberationSans-BoldItalic");
		loadFont("LiberationSans-Italic");
		loadFont("LiberationSans-Regular");

		loadFont("Roboto-Black");
		loadFont("Roboto-BlackItalic");
		loadFont("Roboto-Bold");
		loadFont("Roboto-BoldItalic");
		loadFont("Roboto-Italic");
		loadFont("Roboto-Light");
		loadFont("Roboto-LightItalic");
		loadFont("Roboto-Medium");
		loadFont("Roboto-MediumItalic");
		loadFont("Roboto-Regular");
		loadFont("Roboto-Thin");
		loadFont("Roboto-ThinItalic");

		// The default text font is Roboto at 12 points; the size-named variants use Roboto Thin at
		// 42, 30, 20 and 12 points.
		defaults.put("defaultFont", new Font("Roboto", Font.PLAIN, 12));
		defaults.put("bigDefaultFont", new Font("Roboto Thin", Font.PLAIN, 42));
		defaults.put("mediumDefaultFont", new Font("Roboto Thin", Font.PLAIN, 30));
		defaults.put("smallDefaultFont", new Font("Roboto Thin", Font.PLAIN, 20));
		defaults.put("verySmallDefaultFont", new Font("Roboto Thin", Font.PLAIN, 12));

		defaults.put("defaultBoldFont", new Font("Roboto", Font.BOLD, 12));
		defaults.put("bigDefaultBoldFont", new Font("Roboto Thin", Font.BOLD, 42));
		defaults.put("mediumDefaultBoldFont", new Font("Roboto Thin", Font.BOLD, 30));
		defaults.put("smallDefaultBoldFont", new Font("Roboto Thin", Font.BOLD, 20));
		defaults.put("verySmallDefaultBoldFont", new Font("Roboto Thin", Font.BOLD, 12));

		// Window titles use Quicksand Bold at 12 points.
		defaults.put("Frame.font", new Font("Quicksand", Font.BOLD, 12));
	}

	/**
	 * Stores fonts and colours under TrenoOptionPane keys: a title and message style, plus one
	 * background colour per message type.
	 */
	private void setImpostazioniTrenoOptionPane(UIDefaults defaults) {
		// FONT TITOLI E MESSAGGI
		defaults.put("TrenoOptionPane.fontTitolo", new Font("Quicksand", Font.BOLD, 18));
		defaults.put("TrenoOptionPane.fontMessaggio", new Font("Quicksand", Font.BOLD, 12));

		// COLORI TITOLI E MESSAGGI
		defaults.put("TrenoOptionPane.coloreTitolo", new Color(40, 40, 40));
		// The fourth argument is alpha, so 220 out of 255 makes the message colour slightly
		// translucent.
		defaults.put("TrenoOptionPane.coloreMessaggio", new Color(40, 40, 40, 220));

		// SFONDI TIPOLOGIE
		defaults.put("TrenoOptionPane.sfondoErrorMessage", new Color(173, 88, 89));
		defaults.put("TrenoOptionPane.sfondoInformationMessage", new Color(99, 151, 173));
		defaults.put("TrenoOptionPane.sfondoQuestionMessage", new Color(72, 130, 89));
		defaults.put("TrenoOptionPane.sfondoWarningMessage", new Color(178, 181, 55));
		// Plain messages use the light grey background instead of a tinted one.
		defaults.put("TrenoOptionPane.sfondoPlainMessage", defaults.get("nimbusLightBackground"));
	}

	/**
	 * Sets menu bar colours and margins and installs one painter per menu bar state. Both the bar
	 * itself and its top-level menus use these painters.
	 */
	private void setImpostazioniMenuBar(UIDefaults defaults) {
		defaults.put("TrenoLookAndFeel.MenuBar:BackgroundSelected", defaults.get("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.MenuBar:BackgroundEnabled", defaults.get("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.MenuBar:BorderEnabled", defaults.get("nimbusLightBackground"));
		
		// Zero content margins let the menu bar painter fill the bar edge to edge.
		defaults.put("MenuBar.contentMargins", new Insets(0,0,0,0));

		defaults.put("MenuBar:Menu[Selected].backgroundPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BACKGROUND_SELECTED));
		defaults.put("MenuBar:Menu[Enabled].backgroundPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BACKGROUND_ENABLED));
		defaults.put("MenuBar:Menu[Enabled].borderPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BORDER_ENABLED));

		defaults.put("MenuBar:Menu[Selected].backgroundPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BACKGROUND_SELECTED));
		defaults.put("MenuBar[Enabled].backgroundPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BACKGROUND_ENABLED));
		defaults.put("MenuBar[Enabled].borderPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BORDER_ENABLED));
	}

	/**
	 * Defines tab border and fill colours per state and installs custom painters for the tab area
	 * and the tabs. Selected tabs use the control grey (226,226,226), while unselected enabled
	 * tabs are darker.
	 */
	private void setImpostazioniTabbedPane(UIDefaults defaults) {

		Color coloreBordoFocused = new Color(115, 164, 209);
		Color coloreBordoDefault = new Color(20, 20, 20);

		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoDisabledSelected", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoDisabledSelected", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoDisabled", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoDisabled", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoEnabledMouseOver", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoEnabledMouseOver", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoEnabledPressed", coloreBordoDefault.brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoEnabledPressed", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoEnabled", coloreBordoDefault);
		// darker multiplies each channel by 0.7, so (200,200,200) becomes (140,140,140) for an
		// enabled tab that is not selected.
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoEnabled", defaults.getColor("nimbusLightBackground").darker());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoFocusedMouseOverSelected", coloreBordoFocused.brighter());
		// control (226,226,226) brightened twice caps at (255,255,255), so a focused selected tab
		// under the mouse turns white.
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoFocusedMouseOverSelected", defaults.getColor("control").brighter().brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoFocusedPressedSelected", coloreBordoFocused.brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoFocusedPressedSelected", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoFocusedSelected", coloreBordoFocused.brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoFocusedSelected", defaults.getColor("control"));
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoMouseOverSelected", coloreBordoDefault.brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoMouseOverSelected", defaults.getColor("control").brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoPressedSelected", coloreBordoDefault.brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoPressedSelected", defaults.getColor("control").brighter().brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoSelected", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoSelected", defaults.getColor("control"));
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoDefault", coloreBordoFocused);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoDefault", defaults.getColor("nimbusLightBackground").brighter());

		// Zero content margins let the tab area painter reach the edges of the strip.
		defaults.put("TabbedPane:TabbedPaneTabArea.contentMargins", new Insets(0, 0, 0, 0));

		defaults.put("TabbedPane:TabbedPaneTabArea[Disabled].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.AREA_DISABLED));
		defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.AREA_ENABLED_MOUSEHOVER));
		defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.AREA_ENABLED_PRESSED));
		defaults.put("TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.AREA_ENABLED));
		defaults.put("TabbedPane:TabbedPaneTab[Disabled+Selected].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.DISABLED_SELECTED));
		defaults.put("TabbedPane:TabbedPaneTab[Disabled].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.DISABLED));
		defaults.put("TabbedPane:TabbedPaneTab[Enabled+MouseOver].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.ENABLED_MOUSEHOVER));
		defaults.put("TabbedPane:TabbedPaneTab[Enabled+Pressed].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.ENABLED_PRESSED));
		defaults.put("TabbedPane:TabbedPaneTab[Enabled].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.ENABLED));
		defaults.put("TabbedPane:TabbedPaneTab[Focused+MouseOver+Selected].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.FOCUSED_MOUSEHOVER_SELECTED));
		defaults.put("TabbedPane:TabbedPaneTab[Focused+Pressed+Selected].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.FOCUSED_PRESSED_SELECTED));
		defaults.put("TabbedPane:TabbedPaneTab[Focused+Selected].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.FOCUSED_SELECTED));
		defaults.put("TabbedPane:TabbedPaneTab[MouseOver+Selected].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.MOUSEHOVER_SELECTED));
		defaults.put("TabbedPane:TabbedPaneTab[Pressed+Selected].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.PRESSED_SELECTED));
		defaults.put("TabbedPane:TabbedPaneTab[Selected].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.SELECTED));

	}

	/**
	 * Defines header border and fill colours per state and installs custom header painters. The
	 * sort icons reuse the generic arrow painter.
	 */
	private void setImpostazioniTableHeader(UIDefaults defaults) {

		Color coloreBordoFocused = new Color(115, 164, 209);
		Color coloreBordoDefault = new Color(20, 20, 20);

		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoDisabledSorted", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoDisabled", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoEnabledFocusedSorted", coloreBordoFocused);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoEnabledFocused", coloreBordoFocused);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoEnabledSorted", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoEnabled", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoMouseOver", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoPressed", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoDisabledSorted", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoFocusedDisabled", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoEnabledFocusedSorted", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoEnabledFocused", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoEnabledSorted", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoEnabled", defaults.getColor("nimbusLightBackground"));
		// Mouse-over and pressed fills brighten 200 grey past 255, so both are white.
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoMouseOver", defaults.getColor("nimbusLightBackground").brighter().brighter());
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoPressed", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());

		defaults.put("TableHeader:\"TableHeader.renderer\"[Disabled+Sorted].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.DISABLED_SORTED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Disabled].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.DISABLED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Focused+Sorted].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.ENABLED_FOCUSED_SORTED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Focused].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.ENABLED_FOCUSED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Sorted].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.ENABLED_SORTED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.ENABLED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[MouseOver].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.MOUSEHOVER));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Pressed].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.PRESSED));

		// Ascending sort draws an UP arrow and descending sort a DOWN arrow, both in the ENABLED
		// style.
		defaults.put("TableHeader[Enabled].ascendingSortIconPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.UP, TrenoArrowPainter.Tipo.ENABLED));
		defaults.put("TableHeader[Enabled].descendingSortIconPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.DOWN, TrenoArrowPainter.Tipo.ENABLED));

	}

	/**
	 * Arrow colours come from the caption text colours: enabled is (20,20,20), mouse-over and
	 * pressed are (28,28,28), and disabled is (100,100,100).
	 */
	private void setImpostazioniColoriFrecceGeneriche(UIDefaults defaults) {
		defaults.put("TrenoLookAndFeel.Frecce:coloreEnabled", defaults.getColor("activeCaptionText"));
		defaults.put("TrenoLookAndFeel.Frecce:coloreMouseOver", defaults.getColor("activeCaptionText").brighter());
		defaults.put("TrenoLookAndFeel.Frecce:coloreDisabled", defaults.getColor("inactiveCaptionText"));
		defaults.put("TrenoLookAndFeel.Frecce:colorePressed", defaults.getColor("activeCaptionText").brighter());
	}

	/**
	 * A lazily resolved default: Swing calls createValue on each read of a key that holds this
	 * object, so the value follows whatever the cached table holds at that time. UIResource marks
	 * the result as supplied by the look and feel.
	 */
	private class TrenoProperty implements UIDefaults.ActiveValue, UIResource {
		private String prefix;
		private String state = null;
		private String suffix;
		private boolean isFont;

		private TrenoProperty(String prefix, String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
			// A font suffix changes the final fallback from the bare suffix key to defaultFont.
			this.isFont = "font".equals(suffix);
		}

		/**
		 * Adds a state such as "Disabled", which is tried before the Enabled key.
		 */
		private TrenoProperty(String prefix, String state, String suffix) {
			this(prefix, suffix);
			this.state = state;
		}

		/**
		 * Tries up to three keys and returns the first non-null value. With prefix "Frame" and
		 * suffix "background", it reads Frame[Enabled].background and, if that is absent,
		 * background. The result is null when every candidate is missing.
		 */
		@Override
		public Object createValue(UIDefaults table) {
			Object obj = null;
			if (state != null) {
				// Looks keys up in the outer cached table, not in the table argument, so this
				// relies on getDefaults having completed.
				obj = uiDefaults.get(prefix + "[" + state + "]." + suffix);
			}
			if (obj == null) {
				obj = uiDefaults.get(prefix + "[Enabled]." + suffix);
			}
			if (obj == null) {
				if (isFont) {
					obj = uiDefaults.get("defaultFont");
				} else {
					// For non-font suffixes, the bare suffix is itself a key in the table, such as
					// background or textForeground.
					obj = uiDefaults.get(suffix);
				}
			}
			return obj;
		}
	}
}
