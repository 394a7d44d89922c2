package ep.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.media.jai.PlanarImage;
import javax.swing.JComponent;

import org.junit.Assume;
import org.junit.Test;

// Scanner is an applet and logs to a frame: this needs a display (CI runs it under Xvfb)
public class ScannerThumbnailsTest {

	@Test
	public void draggingAThumbnailMovesItsPage() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Scanner logs to this frame, so it must exist before any action.
		Scanner.m_debugFrame = new DebugFrame();
		Scanner scanner = new Scanner();
		// four pages 300 high, 100..160 wide: thumbnails are half as wide
		PlanarImage[] pages = new PlanarImage[4];
		for (int i = 0; i < pages.length; i++)
			pages[i] = PlanarImage.wrapRenderedImage(new BufferedImage(100 + 20 * i, 300, BufferedImage.TYPE_BYTE_GRAY));
		// Separate arrays, so the test checks that both are reordered.
		scanner.m_images = pages.clone();
		scanner.m_origImages = pages.clone();
		scanner.m_thumbnailsPanel = new ThumbnailsPanel(scanner, scanner);
		scanner.m_thumbnailsPanel.initImages(scanner.m_images, 0, 0);
		scanner.createImagePanel();
		scanner.m_actImageNum = 0;
		scanner.m_uncroppedIndex = 2;
		scanner.m_noButtons = false;

		// press on the first thumbnail, drag over the last one
		Component[] thumbs = scanner.m_thumbnailsPanel.getComponents();
		scanner.mousePressed(new MouseEvent(thumbs[0], MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1,
			false, MouseEvent.BUTTON1));
		scanner.mouseEntered(new MouseEvent(thumbs[3], MouseEvent.MOUSE_ENTERED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 0,
			false, MouseEvent.NOBUTTON));

		// Dropping page 0 on the last place moves pages 1..3 up by one.
		int[] order = { 1, 2, 3, 0 };
		for (int i = 0; i < order.length; i++) {
			assertSame(pages[order[i]], scanner.m_images[i]);
			assertSame(pages[order[i]], scanner.m_origImages[i]);
			// Thumbnails are half the page width: pages are 100 + 20i wide, so thumbnails are 50 +
			// 10i.
			assertEquals(50 + 10 * order[i], scanner.m_thumbnailsPanel.getImage(i).getWidth());
		}
		// The active page follows the moved page to its new place.
		assertEquals(3, scanner.m_actImageNum);
		// the uncroppable page 2 moved one place up
		assertEquals(1, scanner.m_uncroppedIndex);
		// The highlight moves to the thumbnail under the pointer.
		assertNull(((JComponent) thumbs[0]).getBorder());
		assertNotNull(((JComponent) thumbs[3]).getBorder());
	}
}
