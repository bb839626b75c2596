/*
 * Tests drive the event editor's Swing UI directly: helpers search the component tree for buttons,
 * text fields and option rows, click them and fill each option screen. Assertions then check the
 * numbered option rows, their renumbering after a removal, the Lua script from getEventString and
 * getOptionString, and the file written by File > Save. The save helper runs the menu click on the
 * event dispatch thread and polls open windows to answer the file chooser and dismiss messages, so
 * it must be called from the test thread, not from the dispatch thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventCreatorTest {

	/**
	 * Each test gets a fresh directory for saved scripts, deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Depth-first walk that lists parents before their children, so get(0) in the helpers below
	 * picks the first matching field or area in tree order.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	/**
	 * Only an exact text match counts; when no button matches, the test fails with an
	 * AssertionError.
	 */
	private static AbstractButton button(Container container, String text) {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Clicks Add Option count times, then returns every option row now in the pane, including rows
	 * added earlier.
	 */
	private static List<EventCreator.OptionRowStruct> addOptions(EventCreator creator, int count) {
		for (int i = 0; i < count; i++) {
			button(creator.getContentPane(), "Add Option").doClick();
		}
		return find(creator.getContentPane(), EventCreator.OptionRowStruct.class);
	}

	/**
	 * Fills the first text area with the option text and the first text field with the next event;
	 * checkboxes are only ever ticked here, never cleared.
	 */
	private static void fillOption(OptionScreen screen, String text, String nextEvent, String... checked) {
		find(screen.getContentPane(), JTextArea.class).get(0).setText(text);
		find(screen.getContentPane(), JTextField.class).get(0).setText(nextEvent);
		for (String box : checked) {
			button(screen.getContentPane(), box).setSelected(true);
		}
	}

	/** Clicks File > Save, approves the file, dismisses any message and returns the folder it opened in. */
	private static File save(EventCreator creator, File file) throws Exception {
		// Wrapping the click in a FutureTask lets the test thread see when the whole save, which
		// blocks inside the modal chooser, has returned.
		FutureTask<Void> click = new FutureTask<>(creator.getJMenuBar().getMenu(0).getItem(0)::doClick, null);
		EventQueue.invokeLater(click);
		List<JFileChooser> choosers = new ArrayList<>();
		// Polls up to 200 times at 50 ms, about ten seconds; if no chooser shows up,
		// choosers.get(0) throws and the test fails.
		for (int tries = 0; choosers.isEmpty() && tries < 200; tries++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) {
					choosers.addAll(find(window, JFileChooser.class));
				}
			}
		}
		JFileChooser chooser = choosers.get(0);
		File[] start = new File[1];
		// The starting directory is read before the file is selected, so the caller can check
		// which folder the dialog opened in.
		EventQueue.invokeAndWait(() -> {
			start[0] = chooser.getCurrentDirectory();
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// While the click is still running, any showing window holding a JOptionPane is disposed
		// so a message dialog cannot stall the save.
		for (int tries = 0; !click.isDone() && tries < 200; tries++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && !find(window, JOptionPane.class).isEmpty()) {
					EventQueue.invokeLater(window::dispose);
				}
			}
		}
		// Rethrows any exception from the click, or times out after ten seconds.
		click.get(10, TimeUnit.SECONDS);
		return start[0];
	}

	@Test
	public void addOptionAddsNumberedRowsThatOpenTheirScreens() {
		List<EventCreator.OptionRowStruct> rows = addOptions(new EventCreator(), 2);
		assertEquals("Option 0", rows.get(0).optionButton.getText());
		assertEquals("Option 1", rows.get(1).optionButton.getText());
		rows.get(1).optionButton.doClick();
		assertTrue(rows.get(1).optionScreen.isVisible());
		assertFalse(rows.get(0).optionScreen.isVisible());
		assertEquals("Option 1", rows.get(1).optionScreen.getTitle());
	}

	@Test
	public void removeRenumbersTheRemainingOptions() {
		EventCreator creator = new EventCreator();
		List<EventCreator.OptionRowStruct> rows = addOptions(creator, 3);
		fillOption(rows.get(2).optionScreen, "Third", "nil");
		// Removing the middle row moves the row filled with "Third" to index 1, so the script must
		// name it option_1.
		rows.get(1).xButton.doClick();
		List<EventCreator.OptionRowStruct> left = find(creator.getContentPane(), EventCreator.OptionRowStruct.class);
		assertEquals(2, left.size());
		assertEquals("Option 0", left.get(0).optionButton.getText());
		assertEquals("Option 1", left.get(1).optionButton.getText());
		assertEquals("Option 1", left.get(1).optionScreen.getTitle());
		assertTrue(creator.getEventString().contains("local option_1 = Option.new(\"Third\", false)\n"));
		// The removed row's screen must be disposed, not merely hidden.
		assertFalse(rows.get(1).optionScreen.isDisplayable());
	}

	@Test
	public void saveWritesTheEventScriptAndRemembersTheFolder() throws Exception {
		EventCreator creator = new EventCreator();
		find(creator.getContentPane(), JTextField.class).get(0).setText("Old Man");
		// Quotes, a newline and a backslash check escaping: in the script they become \", \n and
		// \\.
		find(creator.getContentPane(), JTextArea.class).get(0).setText("An old man says \"Hi\".\nC:\\ is home.");
		button(creator.getContentPane(), "Create can_be_chosen skeleton").setSelected(true);
		List<EventCreator.OptionRowStruct> rows = addOptions(creator, 2);
		fillOption(rows.get(0).optionScreen, "Wave \"back\"\nand smile", "town", "Visible if not selected",
				"Create selected_action skeleton", "Create is_selectable skeleton");
		fillOption(rows.get(1).optionScreen, "Leave", "nil");
		File file = new File(folder.getRoot(), "old_man.lua");
		save(creator, file);
		String script = new String(Files.readAllBytes(file.toPath()));
		// "Old Man" turns into the identifier Old_Man; only ticked boxes emit skeleton functions,
		// option 0's ticked visibility box makes its flag true, "town" is quoted and "nil" stays
		// bare.
		assertEquals("Old_Man = {}\n"
				+ "setmetatable(Old_Man, {__index = Event})\n"
				+ "function Old_Man.can_be_chosen(self, game_data) \n\nend\n\n"
				+ "function Old_Man.get_text(self, game_data)\n\treturn \"An old man says \\\"Hi\\\".\\nC:\\\\ is home.\"\nend\n\n"
				+ "function Old_Man.new()\n"
				+ "\tlocal self = Event.new(Old_Man)\n"
				+ "\tsetmetatable(self, {__index = Old_Man})\n\n"
				+ "\tlocal option_0 = Option.new(\"Wave \\\"back\\\"\\nand smile\", true)\n"
				+ "option_0.get_next_event_name = function() return \"town\" end \n"
				+ "option_0.selected_action = function(self, game_data) \n\n end\n"
				+ "option_0.is_selectable = function(self, game_data) \n\n end\n\n"
				+ "\tself:add_option(option_0)\n"
				+ "\tlocal option_1 = Option.new(\"Leave\", false)\n"
				+ "option_1.get_next_event_name = function() return nil end \n\n"
				+ "\tself:add_option(option_1)\n"
				+ "\treturn self\nend\n"
				+ "return Old_Man.new()", script);
		assertEquals(creator.getEventString(), script);
		// The second save must open its chooser in the folder used by the first.
		assertEquals(folder.getRoot(), save(creator, new File(folder.getRoot(), "again.lua")));
	}

	@Test
	public void saveIntoMissingFolderWritesNothing() throws Exception {
		// The folder "missing" is never created, so the write fails; save dismisses any message
		// and no file appears.
		File file = new File(folder.getRoot(), "missing/event.lua");
		save(new EventCreator(), file);
		assertFalse(file.exists());
	}

	@Test
	public void nextEventIsQuotedUnlessNilOrConstructor() {
		OptionScreen screen = new OptionScreen();
		// Each pair is input then expected Lua: nil and a constructor call stay bare, anything
		// else is quoted with inner quotes escaped, and an empty field becomes "".
		String[][] cases = { { "nil", "nil" }, { "Town.new()", "Town.new()" }, { "town", "\"town\"" }, { "", "\"\"" },
				{ "the \"inn\"", "\"the \\\"inn\\\"\"" } };
		for (String[] nextEvent : cases) {
			fillOption(screen, "Go", nextEvent[0]);
			assertEquals("local o = Option.new(\"Go\", false)\no.get_next_event_name = function() return "
					+ nextEvent[1] + " end \n", screen.getOptionString("o"));
		}
		// Ticking this box flips the second Option.new argument from false to true.
		button(screen.getContentPane(), "Visible if not selected").setSelected(true);
		assertTrue(screen.getOptionString("o").startsWith("local o = Option.new(\"Go\", true)\n"));
	}
}
