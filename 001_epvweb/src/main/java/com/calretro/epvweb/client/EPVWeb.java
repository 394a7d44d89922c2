/*
 * GWT entry point for a WebGL image viewer. onModuleLoad sizes a canvas to the window and creates
 * the WebGL context. If a cStudy page parameter is given, it requests a study descriptor over RPC.
 * start() then compiles six shader programs into m_ERView's slots, loads six images into textures
 * asynchronously and redraws every 50 ms. Mouse events go to m_UI, and browser history tokens
 * "studyview" and "imageview<n>" switch views. resizeCanvas must set glContext before start()
 * runs, because every GL call here goes through that static field.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.JTextureManager;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLShader;

public class EPVWeb implements EntryPoint,MouseMoveHandler,MouseDownHandler,MouseUpHandler,ContextMenuHandler,MouseWheelHandler {

	public static JTextureManager tm;
	public static ERSchedulerST sch;

	/**
	 * m_ERView is declared before m_UI so that it is already built when it is passed to the
	 * controller; swapping these lines would hand the controller null.
	 */
	ERViewMobile m_ERView = new ERViewMobile();
	ERViewController m_UI = new ERViewController(m_ERView);

	/** The WebGL rendering context. */
	public static WebGLRenderingContext glContext;

	/**
	 * Stays null until a descriptor parses; drawScene passes it to UpdateView as it is, together
	 * with status.
	 */
	ERDoc erdoc = null;
	
	int width=0,height=0;
	
	/**
	 * Values set here are 0 for no study requested, 1 for a descriptor request in flight, 2 for a
	 * parsed document and 3 for a failed download or parse.
	 */
	int status=0;

	// Client proxy for the RPC service
	public static final EPVWebServiceAsync commsService = GWT.create(EPVWebService.class);

	/**
	 * Holds the canvas and the overlay label; resizeCanvas clears it and adds both again.
	 */
	HTMLPanel panel;
	/**
	 * Must match the div id in the panel's HTML, because the canvas is added into that div by this
	 * id.
	 */
	static final String id="contentholder";
	Canvas webGLCanvas;
	Label testLabel;

	/**
	 * Compiles a single shader.
	 *
	 * @param type the shader type
	 * @param source the shader source
	 * @return the shader
	 */
	private WebGLShader getShader(int type,String source) {
		WebGLShader shader;
		shader = glContext.createShader(type);
		glContext.shaderSource(shader,source);
		glContext.compileShader(shader);
		// Check the compile status
		if (!glContext.getShaderParameterb(shader,35713)) { // COMPILE_STATUS
			// The info log becomes the exception message, so a compile error stops initShaders and
			// therefore start().
			throw new RuntimeException(glContext.getShaderInfoLog(shader));
		}
		return shader;
	}

	// fragment Shader for each pipeline
	private String getShaderSource(int index) {
		// Index k from initShaders gives the slot, so the order here fixes which fragment shader
		// each m_shaders entry gets; only 0..5 are requested.
		switch (index) {
		case 0:
			return Resources.INSTANCE.fragmentShaderM8().getText();
		case 1:
			return Resources.INSTANCE.fragmentShaderM16().getText();
		case 2:
			return Resources.INSTANCE.fragmentShaderC24().getText();
		case 3:
			return Resources.INSTANCE.fragmentShaderA8().getText();
		case 4:
			return Resources.INSTANCE.fragmentShaderRGBA().getText();
		case 5:
			return Resources.INSTANCE.fragmentShaderFlat().getText();
		default:
			return null;
		}
	}

	/**
	 * Initialize the shaders.
	 */
	private void initShaders() {
		// 35633 = VERTEX_SHADER
		WebGLShader imageVertexShader = getShader(35633,Resources.INSTANCE.imageVertexShader().getText());
		WebGLShader flatVertexShader = getShader(35633,Resources.INSTANCE.flatVertexShader().getText());

		int k;
		WebGLShader fragmentShader;
		// Slots 0–2 pair with the image vertex shader and get texture, window-level and matrix
		// uniforms; slots 3–5 use the flat vertex shader with pen colour and transform. Only 3 and
		// 4 also get texture handles. For example, k=4 takes the flat vertex shader, gets
		// a_texcoord and myTexture because 4<5, and gets penCol because 4>=3.
		for (k=0;k<6;k++) {
			fragmentShader = getShader(35632,getShaderSource(k)); // FRAGMENT_SHADER
			m_ERView.m_shaders[k].m_shaderProgram = glContext.createProgram();
			if (k < 3) {
				glContext.attachShader(m_ERView.m_shaders[k].m_shaderProgram,imageVertexShader);
			} else {
				glContext.attachShader(m_ERView.m_shaders[k].m_shaderProgram,flatVertexShader);
			}
			glContext.attachShader(m_ERView.m_shaders[k].m_shaderProgram,fragmentShader);
			glContext.linkProgram(m_ERView.m_shaders[k].m_shaderProgram);

			// If creating the shader program failed, find out why.
			if (!glContext.getProgramParameterb(m_ERView.m_shaders[k].m_shaderProgram,35714)) // LINK_STATUS
				throw new RuntimeException("Could not initialise shaders");
	 
			// These names must match the shader sources, or the lookup gives no location and later
			// uploads to it have no effect.
			m_ERView.m_shaders[k].m_a_positionHandle = glContext.getAttribLocation(m_ERView.m_shaders[k].m_shaderProgram,"a_position");
			m_ERView.m_shaders[k].m_u_alphaHandle = glContext.getUniformLocation(m_ERView.m_shaders[k].m_shaderProgram,"globalAlpha");

			if (k < 5) {
				m_ERView.m_shaders[k].m_a_texcoordHandle = glContext.getAttribLocation(m_ERView.m_shaders[k].m_shaderProgram,"a_texcoord");
				m_ERView.m_shaders[k].m_u_samplerHandle = glContext.getUniformLocation(m_ERView.m_shaders[k].m_shaderProgram,"myTexture");
			}

			if (k < 3) {
				m_ERView.m_shaders[k].m_u_wlHandle = glContext.getUniformLocation(m_ERView.m_shaders[k].m_shaderProgram,"cWL");

				m_ERView.m_shaders[k].m_u_mU2W = glContext.getUniformLocation(m_ERView.m_shaders[k].m_shaderProgram,"mUnitsToWorld");

				m_ERView.m_shaders[k].m_u_mU2T = glContext.getUniformLocation(m_ERView.m_shaders[k].m_shaderProgram,"mUnitsToTex");
	 
				m_ERView.m_shaders[k].m_u_mW2P = glContext.getUniformLocation(m_ERView.m_shaders[k].m_shaderProgram,"mWorldToProjected");
			} else {
				m_ERView.m_shaders[k].m_u_penColorHandle = glContext.getUniformLocation(m_ERView.m_shaders[k].m_shaderProgram,"penCol");
				m_ERView.m_shaders[k].m_u_mTransformHandle = glContext.getUniformLocation(m_ERView.m_shaders[k].m_shaderProgram,"mTransform");
			}

		}
	}
	
	/**
	 * The index is also the texture slot in m_ERView.textures, so slot 0 must stay the font image
	 * that MyLoadHandler hands to JGLFont.
	 */
	private ImageResource getImageSource(int index) {
		switch (index) {
		case 0:
			return Resources.INSTANCE.fonttexture();
		case 1:
			return Resources.INSTANCE.eradlogo();
		case 2:
			return Resources.INSTANCE.grad();
		case 3:
			return Resources.INSTANCE.erring1();
		case 4:
			return Resources.INSTANCE.erring2();
		case 5:
			return Resources.INSTANCE.erring3();
		default:
			return null;
		}
	}
	
 
	
	/**
	 * The hidden Image is attached to the page so the browser fetches the URL; MyLoadHandler
	 * detaches it once loaded.
	 */
	private Image getImage(int index) {
		ImageResource imageResource = getImageSource(index);
		Image img = new Image();
		img.setVisible(false);
		RootPanel.get().add(img);
		img.setUrl(imageResource.getSafeUri());
		return img;
	}
	
	/**
	 * Uploads one downloaded image into the texture slot given at construction.
	 */
	class MyLoadHandler implements LoadHandler {
		final Image img;
		final int textureIndex;
		public MyLoadHandler(Image _img,int _textureIndex) {
			img=_img;
			textureIndex=_textureIndex;
		}
		public void onLoad(LoadEvent event) {
			RootPanel.get().remove(img);
			glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, m_ERView.textures[textureIndex]);
			// Reads pixels from the img element, which still holds them after being removed from
			// the page.
			glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D,0,6408,6408,5121,img.getElement()); // RGBA, RGBA, UNSIGNED_BYTE
			glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D,10240,9729); // TEXTURE_MAG_FILTER, LINEAR
			glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D,10241,9729); // TEXTURE_MIN_FILTER, LINEAR
			glContext.generateMipmap(WebGLRenderingContext.TEXTURE_2D);

			// Unbinding keeps later texture calls from changing this texture.
			glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, null);
			
			// JGLFont.fontTexture is set only once the font image has arrived, not when the
			// texture object is created.
			if (textureIndex==0) {
				// Set up the font texture name;
				JGLFont.fontTexture=m_ERView.textures[0];
			}
		}
	}

	/**
	 * Initialize textures.  Asynchronously loads the files, and when
	 * the download is complete, signals the application.
	 */
	private void initTextures() {
		// Texture objects are created up front so every slot exists at once; their pixels arrive
		// later, in any order.
		for (int k=0;k<6;k++) {
			m_ERView.textures[k] = glContext.createTexture();
			Image img=getImage(k);
			final LoadHandler loadhandler = new MyLoadHandler(img,k);
			img.addLoadHandler(loadhandler);
		}
	}

	/**
	 * Draw the scene.
	 */
	void drawScene() {
		m_ERView._GL=glContext;
		m_ERView.UpdateView(erdoc,status);
		// The label is removed each frame and added back only when overlayTextTopLeft is non-null,
		// which hides it when there is no text.
		panel.remove(testLabel);
		if (m_ERView.overlayTextTopLeft != null) {
			panel.add(testLabel);
			testLabel.setText(m_ERView.overlayTextTopLeft);
		}
	}

	/**
	 * Start the rendering loop.
	 */
	private void start() {
		// Needs glContext from resizeCanvas; shaders and texture objects exist before the first
		// timer tick calls drawScene.
		initShaders();
		initTextures();
		Timer timer = new Timer()  {
			// Repaints the canvas.
			public void run() {
				drawScene();
			}
		};
		// A 50 ms period gives about 20 redraws per second.
		timer.scheduleRepeating(50);
	}

	// Get measured pixels-per-inch
	private static native float getPPI() /*-{
		return $wnd.PPI_CONST;
	}-*/;
	
	class DocCallback implements AsyncCallback<String> {
		void Failure(String msg) {
			Window.alert(msg);
			// status 3 with a null erdoc tells UpdateView that the study failed.
			status=3;
			erdoc=null;
		}
		public void onFailure(Throwable caught) {
			Failure("Failed to download Study Info");
		}
		public void onSuccess(String result) {
			ERDoc newdoc = new ERDocClient("dudurl");
			// InitFromXML returns true only if parsing succeeds and at least one study was read.
			if (newdoc.InitFromXML(result,"dud")) {
				status=2;
				erdoc=newdoc;
				// InitAllImages also opens the streaming socket for study 0.
				erdoc.InitAllImages();
				m_ERView.InitERData(erdoc);
				// false records the token without firing the history handler, so the view is not
				// switched a second time.
				History.newItem("studyview",false);
				// seriesToOpen is read from the page URL after the request is sent, but the
				// asynchronous callback cannot run before that. A UID not found in study 0 gives a
				// negative index and leaves the study view in place.
				if (seriesToOpen!=null) {
					int seriesIndex = erdoc.GetStudy(0).GetSeriesIndexFromUID(seriesToOpen);
					if (seriesIndex>=0) {
						ToImageView(seriesIndex);
					}
				}
			} else {
				Failure("Failed to parse Study Info");
				newdoc=null;
			}
		}
	}

	float ppi;

	/**
	 * The first call creates the canvas and context; later calls only resize. Without Canvas or
	 * WebGL it shows a message and returns early.
	 */
	void resizeCanvas(int _width ,int _height) {

		width = _width;
		height = _height;
		ppi=getPPI();

		panel.clear();

		if (webGLCanvas==null) {
			webGLCanvas = Canvas.createIfSupported();
			if (webGLCanvas==null) {
				// no Canvas support: Browser not supported
				RootPanel.get().add(new Label("Sorry, your browser doesn't support the HTML5 Canvas element"));
				return;
			} else {
		        // Canvas is supported, get the WebGL context
				glContext = (WebGLRenderingContext) webGLCanvas.getContext("experimental-webgl");

				if (glContext == null) {
	                Window.alert("Sorry, Your Browser doesn't support WebGL!");
	                return;
                }

				// InitGL and Initialize run once, only when the context is first created.
				m_ERView.InitGL(glContext);

				m_ERView.Initialize();

			}
		}
		if (glContext==null) {
			return; // a resize without WebGL: nothing to draw on
		}
		webGLCanvas.setStyleName("mainCanvas");

		panel.add(webGLCanvas,id);
		// The CSS size and the coordinate space are both set, so the drawing buffer matches the
		// displayed pixels one to one and the viewport below covers the whole canvas.
		webGLCanvas.setWidth(width+"px");
		webGLCanvas.setCoordinateSpaceWidth(width);
		webGLCanvas.setHeight(height+"px");
		webGLCanvas.setCoordinateSpaceHeight(height);

		glContext.viewport(0,0,width,height);

		m_ERView.UpdateDeviceParams(width,height,ERViewMobile.EDeviceType.DT_WEB,ppi);

        // The label is created once and added again after every panel.clear().
        if (testLabel==null) {
			testLabel = new Label("");
			testLabel.setStyleName("overlay");
        }
        panel.add(testLabel);

	}

    static String seriesToOpen=null;

	/**
	 * Entry point method.
	 */
	public void onModuleLoad() {

		// Scrolling is disabled because the canvas fills the whole client area.
		Window.enableScrolling(false);

		panel = new HTMLPanel("<div class=\"content\" id=\"contentholder\"></div>");
		panel.setStyleName("contentHolder");

		
		// This handler is registered before the first resize, so later resizes also reach
		// resizeCanvas, which returns early when there is no context.
		Window.addResizeHandler(new ResizeHandler() {
			public void onResize(ResizeEvent event) {
				resizeCanvas(event.getWidth(),event.getHeight());
			}
		});
		
		resizeCanvas(Window.getClientWidth(),Window.getClientHeight());	
		if (glContext==null) {
			return; // no Canvas or no WebGL: the message is shown, nothing to draw on
		}
		
		
		RootPanel.get().setStyleName("body");
		RootPanel.get().add(panel);

		tm = new JTextureManager(268435456); // 256MB
		sch = new ERSchedulerST(10);

		// Without cStudy, status stays 0, erdoc stays null and the viewer still runs.
		String docurl = Window.Location.getParameter("cStudy");
		if (docurl!=null) {
			status = 1;
			commsService.getStudyDescriptor(docurl,new DocCallback());
		}

		seriesToOpen=Window.Location.getParameter("cSeries");

		start();

		// Input handlers are attached only after start(), once shaders and the timer exist.
		webGLCanvas.addMouseMoveHandler(this);
		webGLCanvas.addMouseDownHandler(this);
		webGLCanvas.addMouseUpHandler(this);
		webGLCanvas.addMouseWheelHandler(this);
		webGLCanvas.addDomHandler(this,ContextMenuEvent.getType());
		
        // Add history listener
        History.addValueChangeHandler(new ValueChangeHandler<String>() {
          // "imageview12" gives substring(9) = "12", and then SelectSeries(12). A token shorter
          // than nine characters throws IndexOutOfBoundsException, and a non-numeric suffix throws
          // NumberFormatException; both are caught and ignored.
          public void onValueChange(ValueChangeEvent<String> event) {
  	      	String historyToken = event.getValue();
  	      	try {
	      	  if (historyToken.substring(0,9).equals("studyview")) {
	      		  m_ERView.ToSeriesSelector();
	      	  }
	          if (historyToken.substring(0,9).equals("imageview")) {
	      		  String seriesToken = historyToken.substring(9);
	      		  int nSeries = Integer.parseInt(seriesToken);
	      		  m_ERView.SelectSeries(nSeries);
	      	  }
  	      	} catch (IndexOutOfBoundsException | NumberFormatException e) {
  	      	}
          }
        });

	}

	/**
	 * newItem fires the history handler, which parses the number back and calls SelectSeries.
	 */
	static void ToImageView(int nSelection) {
		History.newItem("imageview"+nSelection);
	}

	static void ToStudyView() {
		// Goes to the previous history entry; the history handler then acts on that token.
		History.back();
	}

	/* Mouse handlers */

	static int dragstate=0;
	/**
	 * Last position per pointer, two slots, with -1 before any press; onMouseMove reports these as
	 * the previous point.
	 */
	static int[] prevx = new int[] { -1,-1 };
	static int[] prevy = new int[] { -1,-1 };
	/**
	 * Button flags are combined into a mask while dragging; mouse-up clears them.
	 */
	boolean bLeftMouseDown=false;
	boolean bRightMouseDown=false;
	boolean bMiddleMouseDown=false;
	
	// onMouseUp ~ TOUCH_UP
	public void onMouseUp(MouseUpEvent ev) {
		ev.preventDefault();
		// When dragstate is 1 or 3, the release position is sent as a type-1 update; a left-button
		// release then also counts as a single click.
		if (dragstate==1 || dragstate==3) {
			m_UI.UpdateTouch(0,1,ev.getX(),ev.getY(),0);
			if (bLeftMouseDown) {
				m_UI.SingleClick();	
			}
		}
		// TouchEnd runs on every release, whatever the drag state.
		m_UI.TouchEnd();
		switch (ev.getNativeButton()) {
		case NativeEvent.BUTTON_LEFT:
			bLeftMouseDown=false;
			break;
		case NativeEvent.BUTTON_RIGHT:
			bRightMouseDown=false;
			break;
		case NativeEvent.BUTTON_MIDDLE:
			bMiddleMouseDown=false;
			break;
		}
		dragstate=0;
	}

	// onMouseDown ~ TOUCH_DOWN
	public void onMouseDown(MouseDownEvent ev) {
		ev.preventDefault();
		switch (ev.getNativeButton()) {
		case NativeEvent.BUTTON_LEFT:
			bLeftMouseDown=true;
			break;
		case NativeEvent.BUTTON_RIGHT:
			bRightMouseDown=true;
			break;
		case NativeEvent.BUTTON_MIDDLE:
			bMiddleMouseDown=true;
			break;
		}
		// The mouse is always pointer 0; UpdateTouch gets type 0 on press, 1 for the current point
		// and 2 for the previous one.
		int i=0;
		prevx[i] = ev.getX();
		prevy[i] = ev.getY();
		m_UI.UpdateTouch(i,0,prevx[i],prevy[i],0);
		m_UI.TimestampTouch(i);
		dragstate=1;
	}

	// onMouseMove ~ drag
	public void onMouseMove(MouseMoveEvent ev) {
		int curx,cury;
		// dragstate is used as the number of active pointers; when it is 0, moves without a
		// pressed button update nothing.
		int i,pointerCount=dragstate;
		
		for (i=0;i<pointerCount;i++) {
			curx=ev.getX();
			cury=ev.getY();
			m_UI.UpdateTouch(i,1,curx,cury,0);
			m_UI.UpdateTouch(i,2,prevx[i],prevy[i],0);
			prevx[i]=curx;
			prevy[i]=cury;
		}
		if (dragstate>0) {
			// Bit mask with left=1, right=2 and middle=4; left and right held together give 3.
			int nWhichButtons=0;
			if (bLeftMouseDown) {
				nWhichButtons++;
			}
			if (bRightMouseDown) {
				nWhichButtons+=2;
			}
			if (bMiddleMouseDown) {
				nWhichButtons+=4;
			}
			if (pointerCount==1)
				m_UI.SingleDrag(nWhichButtons);
			if (pointerCount==2)
				m_UI.DoubleDrag();
		}
	}

	public void onContextMenu(ContextMenuEvent event) {
		event.preventDefault();
	}

	public void onDoubleClick(DoubleClickEvent event) {
		event.preventDefault();
	}

	/**
	 * The default scroll is cancelled so the wheel only drives ScrollWheelHandler with the pointer
	 * position and vertical delta.
	 */
	public void onMouseWheel(MouseWheelEvent event) {
		event.preventDefault();
		m_UI.ScrollWheelHandler(event.getX(),event.getY(),event.getDeltaY());
	}

}
