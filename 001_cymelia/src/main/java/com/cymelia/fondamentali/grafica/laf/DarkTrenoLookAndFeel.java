/*
 * Builds a dark Swing look and feel on top of Nimbus. On the first getDefaults call it takes the
 * Nimbus defaults table and overwrites Nimbus's base colors. It then registers per-component
 * colors, painter objects keyed by Nimbus state strings, bundled TrueType fonts, a custom root
 * pane UI and shared frame borders. The helper methods run in a fixed order because later ones
 * read values that earlier ones wrote, such as "nimbusLightBackground", "control",
 * "activeCaptionText" and the fonts loaded into customFonts. The finished table is cached in
 * uiDefaults, which the inner TrenoProperty also reads to resolve window keys lazily at lookup
 * time.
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
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Subclasses NimbusLookAndFeel so Nimbus keeps its UI delegates and state handling, while the
 * defaults table it consults is filled with the dark values and custom painters built below.
 */
public class DarkTrenoLookAndFeel extends NimbusLookAndFeel
{

        /**
         * Cached defaults table, null until the first getDefaults call. Once set, every later
         * getDefaults returns this same object, and TrenoProperty reads keys from it whenever a
         * frame key is resolved.
         */
        private UIDefaults uiDefaults;

	/**
	 * Fonts loaded from the bundled resources, keyed by the resource file name without ".ttf", for
	 * example "Roboto-Regular". Each entry has the point size Font.createFont gives, so readers
	 * call deriveFont to pick a size. Only loadFont fills it, and it adds only files that loaded.
	 */
	private Map<String, Font> customFonts = new HashMap<>();

	/**
	 * Builds the table on the first call and returns the cached one afterwards. The fonts are
	 * therefore read and the painters constructed once per instance, and every component shares
	 * the same painter objects.
	 */
	public UIDefaults getDefaults()
	{
		if(uiDefaults == null)
		{
			// The argument is still null here, and populateWithStandard replaces it with the
			// Nimbus table anyway. "Frame" is the component key from which setImpostazioniFinestre
			// builds Frame.foreground, Frame.background and the related keys.
			uiDefaults = populateWithStandard(uiDefaults, "Frame");
		}
		return uiDefaults;
	}

	/**
	 * Takes the Nimbus defaults, applies every override in place and returns that same table. The
	 * defaults argument is overwritten on entry, so passing null is fine. A subclass can call it
	 * with another componentKey to get the same fallback window keys for a different component
	 * prefix.
	 */
	protected UIDefaults populateWithStandard(UIDefaults defaults, String componentKey)
	{
            // Everything below mutates this table directly. A later put with the same key replaces
            // an earlier one, which is why the order of the helper calls decides the final values.
            defaults = super.getDefaults();

            // Custom key outside the Nimbus set, stored before any helper runs so it is present in
            // the returned table.
            defaults.put("TrenoLookAndFeel.coloreRigaGiallaTimetable", new Color(196, 157, 20));
            // Must run first. The following helpers call
            // defaults.getColor("nimbusLightBackground") or defaults.getColor("control") and
            // derive brighter or darker shades from the values set here; for example (38, 38, 39)
            // becomes (54, 54, 55) after one brighter().
            setImpostazioniColoriNimbus(defaults);
            // Sets activeCaptionText and inactiveCaptionText, which the arrow colors in the next
            // call read. Swapping these two calls would derive the arrow colors from the Nimbus
            // originals instead.
            setImpostazioniFinestre(defaults, componentKey);
            setImpostazioniColoriFrecceGeneriche(defaults);
            // The remaining helpers each write their own component's keys and read only base
            // colors already set by the calls above.
            setImpostazioniListe(defaults);
            // Loads the bundled fonts into customFonts. The option pane helper right after reads
            // "Quicksand-Bold" from that map, so the fonts must be loaded before it runs.
            setImpostazioniFonts(defaults);
            setImpostazioniTrenoOptionPane(defaults);
            setImpostazioniScrollBar(defaults);
            setImpostazioniTabbedPane(defaults);
            setImpostazioniTable(defaults);
            setImpostazioniTableHeader(defaults);
            // Registers button, toggle button, combo box, spinner and text field painters and
            // colors. It also copies painter entries it has just written, so the order inside it
            // matters too.
            setImpostazioniControlliVari(defaults);
            setImpostazioniSeparators(defaults);
            setImpostazioniMenuBar(defaults);

		return defaults;
	}

	/**
	 * Reads one bundled TrueType file, registers it with the local graphics environment and stores
	 * it in customFonts under its file name. Returns true on success. Returns false when reading
	 * or parsing throws, in which case nothing is registered or stored.
	 */
	private boolean loadFont(String filename)
	{
		try
		{
			//Make sure our fonts are loaded
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// The leading slash makes the path absolute from the classpath root rather than
			// relative to this class's package. The name must match the file's base name exactly,
			// case included.
			InputStream is = getClass().getResourceAsStream("/com/cymelia/fondamentali/grafica/laf/fonts/" + filename + ".ttf");
			// createFont yields a font at point size 1, which is why callers derive a sized copy
			// before use.
			Font f = Font.createFont(Font.TRUETYPE_FONT, is);
			is.close();
			// Registration makes the font's family and face names available to the Font(String,
			// int, int) constructor. That is how names like "Roboto Thin" in setImpostazioniFonts
			// can resolve to the bundled faces.
			ge.registerFont(f);
			customFonts.put(filename, f);
			
		}
		catch (IOException | FontFormatException e)
		{
			// Callers ignore this result, so a missing or malformed file only leaves its entry
			// absent from customFonts.
			return false;
		}
		return true;
	}

	/**
	 * Returning true lets frames and dialogs that ask for look-and-feel decorations take their
	 * title bar and border from the root pane UI and frame border installed in
	 * setImpostazioniFinestre, instead of from the native window system.
	 */
	public boolean getSupportsWindowDecorations()
	{
		return true;
	}

	/**
	 * Pairs a custom separator color key with the painter Nimbus uses for enabled separators. The
	 * standard Separator.background and Separator.foreground keys are set separately in
	 * setImpostazioniColoriNimbus.
	 */
	private void setImpostazioniSeparators(UIDefaults defaults)
	{
            defaults.put("TrenoLookAndFeel.coloreSeparator", new Color(20, 20, 20));
            defaults.put("Separator[Enabled].backgroundPainter", new TrenoSeparatorPainter());
	}

	/**
	 * Defines border and fill colors for every generic button state and creates one painter per
	 * state. It then points the Button, ToggleButton, ComboBox and spinner field keys at those
	 * same painter instances, and sets painters for text fields, formatted text fields and
	 * password fields.
	 */
	private void setImpostazioniControlliVari(UIDefaults defaults)
	{
		// Focused states use this light blue, which equals nimbusFocus. The other states use the
		// near-black default border.
		Color coloreBordoButtonFocused = new Color(115, 164, 209);
		Color coloreBordoButtonDefault = new Color(20,20,20);
		
		// Border colors go under custom keys with one entry per state combination, and the state
		// names match the painter keys registered further down.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocusedMouseOver", coloreBordoButtonFocused);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocusedPressed", coloreBordoButtonFocused);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocused", coloreBordoButtonFocused);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultMouseOver", coloreBordoButtonDefault);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefaultPressed", coloreBordoButtonDefault);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDefault", coloreBordoButtonDefault);
		// Selected variants use brighter(), which divides each channel by 0.7 and truncates. The
		// default border (20, 20, 20) becomes (28, 28, 28), while the focused (115, 164, 209)
		// becomes (164, 234, 255) because the blue channel is capped at 255.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDisabledSelected", coloreBordoButtonDefault.brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoDisabled", coloreBordoButtonDefault);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoEnabled", coloreBordoButtonDefault);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedMouseOverSelected", coloreBordoButtonFocused.brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedMouseOver", coloreBordoButtonFocused);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedPressedSelected", coloreBordoButtonFocused.brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedPressed", coloreBordoButtonFocused);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocusedSelected", coloreBordoButtonFocused.brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoFocused", coloreBordoButtonFocused);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoMouseOverSelected", coloreBordoButtonDefault.brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoMouseOver", coloreBordoButtonDefault);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoPressedSelected", coloreBordoButtonDefault.brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoPressed", coloreBordoButtonDefault);
		defaults.put("TrenoLookAndFeel.GenericButton:coloreBordoSelected", coloreBordoButtonDefault);
		// Every fill is a shade of nimbusLightBackground (38, 38, 39), set in
		// setImpostazioniColoriNimbus. One brighter() gives (54, 54, 55), two give (77, 77, 78)
		// and three give (110, 110, 111). getColor is called again on each line, so each chain
		// starts from the base color.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocusedMouseOver", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocusedPressed", defaults.getColor("nimbusLightBackground").brighter().brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultFocused", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultMouseOver", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefaultPressed", defaults.getColor("nimbusLightBackground").brighter().brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDefault", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabledSelected", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabled", defaults.getColor("nimbusLightBackground"));
		// The plain Enabled state is the one fill in this method made darker: 0.7 times (38, 38,
		// 39) truncates to (26, 26, 27), so idle buttons sit below the background shade.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoEnabled", defaults.getColor("nimbusLightBackground").darker());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedMouseOverSelected", defaults.getColor("nimbusLightBackground").brighter().brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedMouseOver", defaults.getColor("nimbusLightBackground").brighter());
		// Pressed plus Selected reaches the third brighter step, (110, 110, 111), the lightest
		// fill in this set; the plain Selected state uses the same step.
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedPressedSelected", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedPressed", defaults.getColor("nimbusLightBackground").brighter().brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocusedSelected", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocused", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoMouseOverSelected", defaults.getColor("nimbusLightBackground").brighter().brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoMouseOver", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoPressedSelected", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoPressed", defaults.getColor("nimbusLightBackground").brighter().brighter());
		defaults.put("TrenoLookAndFeel.GenericButton:coloreRiempimentoSelected", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());
		
		// One painter instance per state combination, stored under the GenericButton prefix in the
		// Component[State+State].backgroundPainter form Nimbus uses. The entries below reuse these
		// objects by reading them back out of the table.
		defaults.put("GenericButton[Default+Focused+MouseOver].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_FOCUSED_MOUSEHOVER));
		defaults.put("GenericButton[Default+Focused+Pressed].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_FOCUSED_PRESSED));
		defaults.put("GenericButton[Default+Focused].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_FOCUSED));
		defaults.put("GenericButton[Default+MouseOver].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_MOUSEHOVER));
		defaults.put("GenericButton[Default+Pressed].backgroundPainter", new TrenoGenericButtonPainter(TrenoGenericButtonPainter.Tipo.DEFAULT_PRESSED));
		// "Default" is the Nimbus state for a root pane's default button, so these Default entries
		// cover that button in its various interaction states.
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
		
		// Button takes the thirteen states that do not include Selected. It receives the very
		// objects stored above rather than copies, so one painter instance serves every component
		// type that maps to its state. These get calls work only because the GenericButton entries
		// were put first.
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
		
		// ToggleButton takes all twenty generic states, including the Selected combinations a
		// toggle button can enter.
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
		
		// The combo box body reuses the same twenty painter instances, state for state.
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
		
		// Arrow painters for the combo box's arrow button, one per state, all built with the LEFT
		// direction value.
		defaults.put("ComboBox:\"ComboBox.arrowButton\"[Enabled].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.LEFT, TrenoArrowPainter.Tipo.ENABLED));
		defaults.put("ComboBox:\"ComboBox.arrowButton\"[Disabled].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.LEFT, TrenoArrowPainter.Tipo.DISABLED));
		defaults.put("ComboBox:\"ComboBox.arrowButton\"[MouseOver].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.LEFT, TrenoArrowPainter.Tipo.MOUSEOVER));
		defaults.put("ComboBox:\"ComboBox.arrowButton\"[Pressed].foregroundPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.LEFT, TrenoArrowPainter.Tipo.PRESSED));
		
		// The spinner's text field reuses five of the button painters, mapping Disabled, Enabled,
		// Focused+Selected, Focused and Selected one to one.
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Disabled].backgroundPainter", defaults.get("GenericButton[Disabled].backgroundPainter"));
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Enabled].backgroundPainter", defaults.get("GenericButton[Enabled].backgroundPainter"));
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Focused+Selected].backgroundPainter", defaults.get("GenericButton[Focused+Selected].backgroundPainter"));
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Focused].backgroundPainter", defaults.get("GenericButton[Focused].backgroundPainter"));
		defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Selected].backgroundPainter", defaults.get("GenericButton[Selected].backgroundPainter"));
		
		// The nextButton arrows use UP and the previousButton arrows use DOWN. Focused and
		// Focused+MouseOver both take the PRESSED arrow type, so a focused spinner arrow is drawn
		// with the same type as a pressed one.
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
		
		// Background painters for the two spinner buttons, seven states each, told apart by the
		// NEXT or PREVIOUS orientation value.
		defaults.put("Spinner:\"Spinner.nextButton\"[Disabled].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,TrenoSpinnerArrowBackgroundPainter.Tipo.DISABLED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Enabled].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,TrenoSpinnerArrowBackgroundPainter.Tipo.ENABLED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+MouseOver].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED_MOUSEHOVER));
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused+Pressed].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED_PRESSED));
		defaults.put("Spinner:\"Spinner.nextButton\"[Focused].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED));
		defaults.put("Spinner:\"Spinner.nextButton\"[MouseOver].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,TrenoSpinnerArrowBackgroundPainter.Tipo.MOUSEHOVER));
		defaults.put("Spinner:\"Spinner.nextButton\"[Pressed].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.NEXT,TrenoSpinnerArrowBackgroundPainter.Tipo.PRESSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Disabled].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,TrenoSpinnerArrowBackgroundPainter.Tipo.DISABLED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Enabled].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,TrenoSpinnerArrowBackgroundPainter.Tipo.ENABLED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Focused+MouseOver].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED_MOUSEHOVER));
		defaults.put("Spinner:\"Spinner.previousButton\"[Focused+Pressed].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED_PRESSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[Focused].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,TrenoSpinnerArrowBackgroundPainter.Tipo.FOCUSED));
		defaults.put("Spinner:\"Spinner.previousButton\"[MouseOver].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,TrenoSpinnerArrowBackgroundPainter.Tipo.MOUSEHOVER));
		defaults.put("Spinner:\"Spinner.previousButton\"[Pressed].backgroundPainter", new TrenoSpinnerArrowBackgroundPainter(TrenoSpinnerArrowBackgroundPainter.Orientazione.PREVIOUS,TrenoSpinnerArrowBackgroundPainter.Tipo.PRESSED));
		
		// Points the button text keys at values already in the table, so button text follows
		// nimbusDisabledText (188, 188, 188) and "text" (230, 230, 230), both set earlier.
		defaults.put("Button.disabledText", defaults.get("nimbusDisabledText"));
		defaults.put("Button.foreground", defaults.get("text"));
		
		// Text field border and fill colors are copied from the button color keys above, so they
		// must be put after those keys exist.
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoEnabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoEnabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoFocused", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultFocused"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoDisabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDisabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreBordoSelected", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreBordoDefaultSelected"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoEnabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoEnabled"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoSelected", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoSelected"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoFocused", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoFocused"));
		defaults.put("TrenoLookAndFeel.TextField:coloreRiempimentoDisabled", defaults.getColor("TrenoLookAndFeel.GenericButton:coloreRiempimentoDisabled"));
		
		// Each text field state gets separate background and border painters for Disabled,
		// Enabled, Focused and Selected, each built from the integer shown and passed straight to
		// TrenoTextFieldPainter.
		defaults.put("TextField[Disabled].backgroundPainter", new TrenoTextFieldPainter(1));
		defaults.put("TextField[Disabled].borderPainter", new TrenoTextFieldPainter(5));
		defaults.put("TextField[Enabled].backgroundPainter", new TrenoTextFieldPainter(3));
		defaults.put("TextField[Focused].backgroundPainter", new TrenoTextFieldPainter(2));
		defaults.put("TextField[Enabled].borderPainter", new TrenoTextFieldPainter(7));
		defaults.put("TextField[Selected].backgroundPainter", new TrenoTextFieldPainter(4));
		defaults.put("TextField[Focused].borderPainter", new TrenoTextFieldPainter(6));
		defaults.put("TextField[Selected].borderPainter", new TrenoTextFieldPainter(8));
		
		// Formatted text fields get new painter objects built with the same integer for each state
		// as the plain text fields, as separate instances.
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
		
		// Password fields likewise get the same per-state integers as text fields, again as
		// separate instances.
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
	 * Replaces the scroll bar thumb and track painters, shrinks the arrow buttons to nothing, and
	 * defines the thumb and arrow colors under custom keys.
	 */
	private void setImpostazioniScrollBar(UIDefaults defaults)
	{
		// The thumb has painters for idle, hover and pressed, and the track has one painter; each
		// is chosen by its type value.
		defaults.put("ScrollBar:ScrollBarThumb[Enabled].backgroundPainter", new TrenoScrollBarPainter(TrenoScrollBarPainter.Tipo.BARRA_NO_MOUSE_OVER));
		defaults.put("ScrollBar:ScrollBarThumb[MouseOver].backgroundPainter", new TrenoScrollBarPainter(TrenoScrollBarPainter.Tipo.BARRA_MOUSE_OVER));
		defaults.put("ScrollBar:ScrollBarTrack[Enabled].backgroundPainter", new TrenoScrollBarPainter(TrenoScrollBarPainter.Tipo.BARRA_SFONDO));
		defaults.put("ScrollBar:ScrollBarThumb[Pressed].backgroundPainter", new TrenoScrollBarPainter(TrenoScrollBarPainter.Tipo.BARRA_PRESSED));
		// A button size of zero with zero content margins gives the increment and decrement
		// buttons no room. The zero gaps below leave no space between them and the track, so the
		// track runs the full length of the bar.
		defaults.put("ScrollBar:\"ScrollBar.button\".size", 0);
		defaults.put("ScrollBar:\"ScrollBar.button\".contentMargins", new Insets(0,0,0,0));
		defaults.put("ScrollBar.decrementButtonGap", 0);
		defaults.put("ScrollBar.incrementButtonGap", 0);
		// The pressed fill is the default (177, 178, 172) after brighter(), which gives (252, 254,
		// 245). Its border stays at the default (47, 47, 47).
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraPressed", new Color(177,178,172).brighter());
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoBarraPressed", new Color(47,47,47));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraDefault", new Color(177,178,172));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoBarraDefault", new Color(47,47,47));
		
		// Reads the nimbusLightBackground value from setImpostazioniColoriNimbus, which runs
		// before this method.
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoSfondo", defaults.getColor("nimbusLightBackground"));
		
		// Hover uses a fixed lighter fill (207, 208, 202) and border (77, 77, 77) rather than a
		// derived one. The arrow keys below repeat the same pairs, with the pressed arrow matching
		// hover.
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoBarraHover", new Color(207,208,202));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoBarraHover", new Color(77,77,77));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoFrecciaDefault", new Color(177,178,172));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoFrecciaDefault", new Color(47,47,47));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoFrecciaHover", new Color(207,208,202));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoFrecciaHover", new Color(77,77,77));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreRiempimentoFrecciaPressed", new Color(207,208,202));
		defaults.put("TrenoLookAndFeel.ScrollBar:coloreBordoFrecciaPressed", new Color(77,77,77));
	}

	/**
	 * Overwrites the Nimbus base palette with dark values. Nimbus derives many component colors
	 * from these keys, and the rest of this class reads them to build its own shades.
	 */
	private void setImpostazioniColoriNimbus(UIDefaults defaults)
	{
		// "control" (63, 63, 65) is the Nimbus panel background, and it is also the base for most
		// selected-tab fills in setImpostazioniTabbedPane.
		defaults.put("control", new Color(63, 63, 65));
		defaults.put("info", new Color(128, 128, 128));
		// nimbusBase is the Nimbus key from which many control shades are derived; here it is
		// near-black.
		defaults.put("nimbusBase", new Color(30, 30, 30));
		defaults.put("nimbusAlertYellow", new Color(248, 187, 0));
		defaults.put("nimbusDisabledText", new Color(188, 188, 188));
		defaults.put("nimbusFocus", new Color(115, 164, 209));
		defaults.put("nimbusGreen", new Color(176, 179, 50));
		defaults.put("nimbusInfoBlue", new Color(66, 139, 221));
		// Most other helpers in this class read this key as the starting shade for fills, captions
		// and menu bars.
		defaults.put("nimbusLightBackground", new Color(38, 38, 39));
		defaults.put("nimbusOrange", new Color(191, 98, 4));
		defaults.put("nimbusRed", new Color(169, 46, 34));
		defaults.put("nimbusSelectedText", new Color(255, 255, 255));
		defaults.put("nimbusSelectionBackground", new Color(90, 136, 165));
		// Light text over the dark backgrounds; the menu, menu item and list entries below set the
		// same (230, 230, 230) explicitly.
		defaults.put("text", new Color(230, 230, 230));
		// Zero insets remove the padding Nimbus puts around scroll pane content.
		defaults.put("ScrollPane.contentMargins", new Insets(0,0,0,0));
		defaults.put("Menu[Enabled].textForeground", new Color(230,230,230));
		defaults.put("MenuItem[Enabled].textForeground", new Color(230,230,230));
		defaults.put("List.textForeground", new Color(230,230,230));
		// Stores the same Color object as nimbusLightBackground, not a derived color, so it keeps
		// (38, 38, 39) even if that key is replaced later.
		defaults.put("List.textBackground", defaults.get("nimbusLightBackground"));
	
		defaults.put("Separator.background", new Color(230, 230 ,230));
		defaults.put("Separator.foreground", new Color(230, 230 ,230));
	}

	/**
	 * For selected rows, the text takes the dark background shade and the row takes the selection
	 * color (90, 136, 165), giving dark text on the highlight.
	 */
	private void setImpostazioniListe(UIDefaults defaults)
	{
		// getDerivedColor with all offsets at zero derives a color from the named key with no hue,
		// saturation, brightness or alpha shift. The final false makes it a plain color rather
		// than a UIResource.
		defaults.put("List[Selected].textForeground", getDerivedColor("nimbusLightBackground", 0.0F, 0.0F, 0, 0, false));
		defaults.put("List[Selected].textBackground", getDerivedColor("nimbusSelectionBackground", 0.0F, 0.0F, 0, 0, false));
		defaults.put("List[Disabled+Selected].textBackground", getDerivedColor("nimbusSelectionBackground", 0.0F, 0.0F, 0, 0, false));
		defaults.put("List[Disabled].textForeground", getDerivedColor("nimbusDisabledText", 0.0F, 0.0F, 0, 0, false));
		defaults.put("List:\"List.cellRenderer\"[Disabled].background", getDerivedColor("nimbusSelectionBackground", 0.0F, 0.0F, 0, 0, false));
	}

	private void setImpostazioniTable(UIDefaults defaults)
	{
		// Alternate rows use (60, 60, 60) against the (30, 30, 30) cell background set next.
		defaults.put("Table.alternateRowColor", new Color(60, 60, 60));
		// Wrapped in ColorUIResource so Swing treats it as a look-and-feel value, which can be
		// replaced when a component's UI is reinstalled, unlike a color set by application code.
		defaults.put("Table:\"Table.cellRenderer\".background", new ColorUIResource(new Color(30,30,30)));
	}

	/**
	 * Installs the custom root pane UI and one shared frame border, fills fallback keys for the
	 * given component prefix, and sets caption and option pane title colors.
	 */
	private void setImpostazioniFinestre(UIDefaults defaults, String componentKey) {
		// UIManager creates UI delegates from the class name stored under a UI class ID, so this
		// string makes every root pane use TrenoRootPaneUI.
		defaults.put("RootPaneUI", TrenoRootPaneUI.class.getName());
		// A single border object serves frames and all seven dialog kinds, so any state it holds
		// is shared among them.
		TrenoFrameBorder tfb = new TrenoFrameBorder();
		defaults.put("RootPane.frameBorder", tfb);
		defaults.put("RootPane.colorChooserDialogBorder", tfb);
		defaults.put("RootPane.errorDialogBorder", tfb);
		defaults.put("RootPane.fileChooserDialogBorder", tfb);
		defaults.put("RootPane.informationDialogBorder", tfb);
		defaults.put("RootPane.plainDialogBorder", tfb);
		defaults.put("RootPane.questionDialogBorder", tfb);
		defaults.put("RootPane.warningDialogBorder", tfb);
		
		// Size for the frame title pane: 50 wide by 24 high.
		defaults.put("FrameTitlePane.dimension", new Dimension(50, 24));
		
		// Each of these five keys is added only if Nimbus does not already define it. When it is
		// added, a TrenoProperty is stored instead of a fixed value, and it resolves the value
		// each time the key is read. With "Frame", Frame.foreground reads
		// Frame[Enabled].textForeground and otherwise falls back to the top-level "textForeground"
		// key.
		String key = componentKey + ".foreground";
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "textForeground"));
		}
		key = componentKey + ".background";
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "background"));
		}
		// With "Frame" this key is later overwritten by setImpostazioniFonts, which puts
		// "Frame.font" unconditionally. For the key that getDefaults passes, the fixed Quicksand
		// font therefore wins.
		key = componentKey + ".font";
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "font"));
		}
		// The three-argument form adds a state. Frame.disabledText first tries
		// Frame[Disabled].textForeground, then Frame[Enabled].textForeground, then
		// "textForeground".
		key = componentKey + ".disabledText";
                if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "Disabled", "textForeground"));
		}
		key = componentKey + ".disabled";
		if (!defaults.containsKey(key)) {
			defaults.put(key, new TrenoProperty(componentKey, "Disabled", "background"));
		}
		
		// Active and inactive captions share the dark background and differ in caption text
		// brightness, (240, 240, 240) versus (190, 190, 190).
		defaults.put("activeCaption", defaults.get("nimbusLightBackground"));
		defaults.put("activeCaptionText", new Color(240, 240, 240));
		defaults.put("activeCaptionBorder", new Color(30, 30, 30));
		defaults.put("inactiveCaption", defaults.get("nimbusLightBackground"));
		defaults.put("inactiveCaptionText", new Color(190, 190, 190));
		defaults.put("inactiveCaptionBorder", new Color(30, 30, 30));

		// Option panes take the "control" panel color set in setImpostazioniColoriNimbus.
		defaults.put("OptionPane.background", defaults.get("control"));
		defaults.put("OptionPane.messagebackground", defaults.get("control"));
		
		// The title panes of error, question and warning dialogs share the dark background, light
		// text and the shadow color (18, 30, 49).
		defaults.put("OptionPane.errorDialog.titlePane.background", defaults.get("nimbusLightBackground"));
		defaults.put("OptionPane.errorDialog.titlePane.foreground", new Color(240,240,240));
		defaults.put("OptionPane.errorDialog.titlePane.shadow", new Color(18, 30, 49));
		defaults.put("OptionPane.questionDialog.titlePane.background", defaults.get("nimbusLightBackground"));
		defaults.put("OptionPane.questionDialog.titlePane.foreground", new Color(240,240,240));
		defaults.put("OptionPane.questionDialog.titlePane.shadow", new Color(18, 30, 49));
		defaults.put("OptionPane.warningDialog.titlePane.background", defaults.get("nimbusLightBackground"));
		defaults.put("OptionPane.warningDialog.titlePane.foreground", new Color(240,240,240));
		defaults.put("OptionPane.warningDialog.titlePane.shadow", new Color(18, 30, 49));
                // These puts repeat the caption keys, and the later put wins. activeCaptionBorder
                // ends up (18, 30, 49), while inactiveCaptionBorder stays (30, 30, 30).
                defaults.put("activeCaption", defaults.get("nimbusLightBackground"));
		defaults.put("activeCaptionText", new Color(240, 240, 240));
		defaults.put("activeCaptionBorder", new Color(18, 30, 49));
	}

	/**
	 * Loads the bundled Quicksand, Liberation Sans and Roboto faces, then defines the default
	 * font, a set of sized font keys and the frame title font.
	 */
	private void setImpostazioniFonts(UIDefaults defaults)
	{
		// Each call is independent, so a file that fails leaves only its own entry missing from
		// customFonts.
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
		
		// defaultFont comes straight from the loaded map, so it relies on Roboto-Regular having
		// loaded. The 12f turns the size-1 font into a 12-point one. Nimbus derives its component
		// fonts from defaultFont.
		defaults.put("defaultFont", customFonts.get("Roboto-Regular").deriveFont(12f));
		// The remaining keys are built by family or face name and style. They match the registered
		// Roboto faces when registration succeeded; for a name it cannot find, Java substitutes a
		// default font.
		defaults.put("bigDefaultFont", new Font("Roboto Thin", Font.PLAIN, 42));
		defaults.put("mediumDefaultFont", new Font("Roboto Thin", Font.PLAIN, 30));
		defaults.put("smallDefaultFont", new Font("Roboto Thin", Font.PLAIN, 20));
		defaults.put("verySmallDefaultFont", new Font("Roboto", Font.PLAIN, 12));
		defaults.put("defaultBoldFont", new Font("Roboto", Font.BOLD, 12));
		defaults.put("bigDefaultBoldFont", new Font("Roboto Thin", Font.BOLD, 42));
		defaults.put("mediumDefaultBoldFont", new Font("Roboto Thin", Font.BOLD, 30));
		defaults.put("smallDefaultBoldFont", new Font("Roboto Thin", Font.BOLD, 20));
		defaults.put("verySmallDefaultBoldFont", new Font("Roboto Thin", Font.BOLD, 12));
		
		// Replaces any Frame.font set in setImpostazioniFinestre with Quicksand Bold at 12 points.
		defaults.put("Frame.font", customFonts.get("Quicksand-Bold").deriveFont(12f));
	}

	/**
	 * Fonts and colors for a custom option pane. Title and message text share Quicksand Bold at 18
	 * and 12 points, and each message type gets its own background.
	 */
	private void setImpostazioniTrenoOptionPane(UIDefaults defaults) {
		// Reads the map filled by setImpostazioniFonts, so this method must run after it.
		defaults.put("TrenoOptionPane.fontTitolo", customFonts.get("Quicksand-Bold").deriveFont(18f));
		defaults.put("TrenoOptionPane.fontMessaggio", customFonts.get("Quicksand-Bold").deriveFont(12f));

		// The fourth argument is alpha. At 200 and 180 out of 255, the title and message text are
		// slightly translucent, the message more so.
		defaults.put("TrenoOptionPane.coloreTitolo", new Color(240,240,240,200));
		defaults.put("TrenoOptionPane.coloreMessaggio", new Color(240,240,240,180));

		// Error, information, question and warning backgrounds are fixed colors, while the plain
		// message uses the shared dark background.
		defaults.put("TrenoOptionPane.sfondoErrorMessage", new Color(123,38,39));
		defaults.put("TrenoOptionPane.sfondoInformationMessage", new Color(49,101,123));
		defaults.put("TrenoOptionPane.sfondoQuestionMessage", new Color(22,80,39));
		defaults.put("TrenoOptionPane.sfondoWarningMessage", new Color(128,131,5));
		defaults.put("TrenoOptionPane.sfondoPlainMessage", defaults.get("nimbusLightBackground"));
	}

	/**
	 * All three menu bar color keys equal nimbusLightBackground, the same shade used for window
	 * captions. Painters for the bar and its top-level menus are chosen by type.
	 */
	private void setImpostazioniMenuBar(UIDefaults defaults)
	{
		defaults.put("TrenoLookAndFeel.MenuBar:BackgroundSelected", defaults.get("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.MenuBar:BackgroundEnabled", defaults.get("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.MenuBar:BorderEnabled", defaults.get("nimbusLightBackground"));
		// Zero margins remove the padding Nimbus adds around the menu bar's content.
		defaults.put("MenuBar.contentMargins", new Insets(0,0,0,0));
		// Menus inside the bar (MenuBar:Menu) and the bar itself (MenuBar) use separate keys, each
		// with its own background and border entries.
		defaults.put("MenuBar:Menu[Selected].backgroundPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BACKGROUND_SELECTED));
		defaults.put("MenuBar:Menu[Enabled].backgroundPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BACKGROUND_ENABLED));
		defaults.put("MenuBar:Menu[Enabled].borderPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BORDER_ENABLED));
		defaults.put("MenuBar:Menu[Selected].backgroundPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BACKGROUND_SELECTED));
		defaults.put("MenuBar[Enabled].backgroundPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BACKGROUND_ENABLED));
		defaults.put("MenuBar[Enabled].borderPainter", new TrenoMenuBarPainter(TrenoMenuBarPainter.Tipo.BORDER_ENABLED));
	}

	/**
	 * Tab colors mix two bases: unselected tabs derive from nimbusLightBackground and most
	 * selected states from the lighter "control". Borders come from the two fixed colors.
	 */
	private void setImpostazioniTabbedPane(UIDefaults defaults) {
		Color coloreBordoFocused = new Color(115, 164, 209);
		Color coloreBordoDefault = new Color(20,20,20);
                
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoDisabledSelected", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoDisabledSelected", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoDisabled", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoDisabled", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoEnabledMouseOver", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoEnabledMouseOver", defaults.getColor("nimbusLightBackground"));
                defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoEnabledPressed", coloreBordoDefault.brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoEnabledPressed", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoEnabled", coloreBordoDefault);
                defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoEnabled", defaults.getColor("nimbusLightBackground").darker());
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoFocusedMouseOverSelected", coloreBordoFocused.brighter());
		// "control" (63, 63, 65) brightened once gives (90, 90, 92) and twice gives (128, 128,
		// 131), so hovering over or pressing a selected tab lightens it in steps.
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
		// The Default key here takes the focused blue border, whereas the button Default key in
		// setImpostazioniControlliVari uses the dark border.
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreBordoDefault", coloreBordoFocused);
		defaults.put("TrenoLookAndFeel.TabbedPane:coloreRiempimentoDefault", defaults.getColor("nimbusLightBackground").brighter());
		
		// Zero margins remove the padding around the tab area.
		defaults.put("TabbedPane:TabbedPaneTabArea.contentMargins", new Insets(0,0,0,0));
		// The tab area and the individual tabs use one painter class; the AREA_ types cover the
		// region that holds the tabs.
		defaults.put("TabbedPane:TabbedPaneTabArea[Disabled].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.AREA_DISABLED));
		defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.AREA_ENABLED_MOUSEHOVER));
		defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.AREA_ENABLED_PRESSED));
		defaults.put("TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter", new TrenoTabbedPanePainter(TrenoTabbedPanePainter.Tipo.AREA_ENABLED));
                
		// Each tab state combination gets its own painter instance.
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
	 * Header cells use the dark border except in focused states, which use the blue. Fills step up
	 * from nimbusLightBackground for some sorted states, for mouse-over and for pressed.
	 */
	private void setImpostazioniTableHeader(UIDefaults defaults) {
		Color coloreBordoFocused = new Color(115, 164, 209);
		Color coloreBordoDefault = new Color(20,20,20);
		
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoDisabledSorted", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoDisabled", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoEnabledFocusedSorted", coloreBordoFocused);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoEnabledFocused", coloreBordoFocused);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoEnabledSorted", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoEnabled", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoMouseOver", coloreBordoDefault);
		defaults.put("TrenoLookAndFeel.TableHeader:coloreBordoPressed", coloreBordoDefault);
		// Disabled and enabled sorted headers go one brighter step to (54, 54, 55), mouse-over two
		// steps to (77, 77, 78) and pressed three steps to (110, 110, 111).
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoDisabledSorted", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoFocusedDisabled", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoEnabledFocusedSorted", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoEnabledFocused", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoEnabledSorted", defaults.getColor("nimbusLightBackground").brighter());
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoEnabled", defaults.getColor("nimbusLightBackground"));
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoMouseOver", defaults.getColor("nimbusLightBackground").brighter().brighter());
		defaults.put("TrenoLookAndFeel.TableHeader:coloreRiempimentoPressed", defaults.getColor("nimbusLightBackground").brighter().brighter().brighter());
		
		// One renderer painter per header state; the custom color keys above use matching state
		// names.
		defaults.put("TableHeader:\"TableHeader.renderer\"[Disabled+Sorted].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.DISABLED_SORTED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Disabled].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.DISABLED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Focused+Sorted].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.ENABLED_FOCUSED_SORTED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Focused].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.ENABLED_FOCUSED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Sorted].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.ENABLED_SORTED));
                defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.ENABLED));
		defaults.put("TableHeader:\"TableHeader.renderer\"[MouseOver].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.MOUSEHOVER));
		defaults.put("TableHeader:\"TableHeader.renderer\"[Pressed].backgroundPainter", new TrenoTableHeaderPainter(TrenoTableHeaderPainter.Tipo.PRESSED));
		
		// Sort icons reuse the arrow painter, UP for ascending and DOWN for descending, both with
		// the ENABLED type.
		defaults.put("TableHeader[Enabled].ascendingSortIconPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.UP,TrenoArrowPainter.Tipo.ENABLED));
		defaults.put("TableHeader[Enabled].descendingSortIconPainter", new TrenoArrowPainter(TrenoArrowPainter.Direzione.DOWN,TrenoArrowPainter.Tipo.ENABLED));
	}

	/**
	 * Arrow colors come from the caption text colors set in setImpostazioniFinestre, which must
	 * run first.
	 */
	private void setImpostazioniColoriFrecceGeneriche(UIDefaults defaults)
	{
		defaults.put("TrenoLookAndFeel.Frecce:coloreEnabled", defaults.getColor("activeCaptionText"));
		// Dividing (240, 240, 240) by 0.7 exceeds 255 in every channel, so the mouse-over and
		// pressed arrows are pure white (255, 255, 255).
		defaults.put("TrenoLookAndFeel.Frecce:coloreMouseOver", defaults.getColor("activeCaptionText").brighter());
		defaults.put("TrenoLookAndFeel.Frecce:coloreDisabled", defaults.getColor("inactiveCaptionText"));
		defaults.put("TrenoLookAndFeel.Frecce:colorePressed", defaults.getColor("activeCaptionText").brighter());
	}

	/**
	 * Value that UIDefaults evaluates on every lookup of its key. It resolves a component key
	 * through the cached table: first the state-specific Nimbus key, then the Enabled key, then a
	 * global fallback.
	 */
	private class TrenoProperty implements UIDefaults.ActiveValue, UIResource {

		/**
		 * First part of the looked-up key, the component name such as "Frame".
		 */
		private String prefix;
		/**
		 * Nimbus state name; while it is null, no state-specific lookup is tried.
		 */
		private String state = null;
		private String suffix;
		/**
		 * True when the suffix is "font", which switches the last fallback from the suffix itself
		 * to "defaultFont".
		 */
		private boolean isFont;

		/**
		 * Two-argument form, with no state, so lookups start at the Enabled key.
		 */
		private TrenoProperty(String prefix, String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
			this.isFont = "font".equals(suffix);
		}

		/**
		 * Three-argument form for keys tied to a state such as "Disabled"; it delegates the rest
		 * to the two-argument form.
		 */
		private TrenoProperty(String prefix, String state, String suffix) {
			this(prefix, suffix);
			this.state = state;
		}

		/**
		 * Reads the outer uiDefaults field, not the table argument; both are the same table when
		 * it was built through getDefaults. Because UIDefaults calls this on every get, later
		 * changes to the keys it reads show through. Returns null if none of the candidate keys
		 * has a value.
		 */
		public Object createValue(UIDefaults table) {
			Object obj = null;
			// With prefix "Frame", state "Disabled" and suffix "background", this tries
			// "Frame[Disabled].background".
			if (state != null) {
				obj = uiDefaults.get(prefix + "[" + state + "]." + suffix);
			}
			// Reached when there is no state or the state key had no value; it tries the Enabled
			// form, for example "Frame[Enabled].background".
			if (obj == null) {
				obj = uiDefaults.get(prefix + "[Enabled]." + suffix);
			}
			// Last resort. Fonts fall back to "defaultFont", which setImpostazioniFonts sets to
			// Roboto Regular at 12 points. Other suffixes are read as top-level keys, for example
			// "background" or "textForeground".
			if (obj == null) {
				if (isFont) {
					obj = uiDefaults.get("defaultFont");
				} else {
					obj = uiDefaults.get(suffix);
				}
			}
			return obj;
		}
	}
}
