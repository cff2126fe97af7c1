package com.evsator.draw;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableGraphics;
import javax.microedition.m2g.ScalableImage;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGRGBColor;
import org.w3c.dom.svg.SVGSVGElement;

import com.evsator.screens.AppSettings;
import com.evsator.screens.ScreenManager;
import com.evsator.map.CacheEntry;
import com.evsator.map.Compass;
import com.evsator.map.CoordIterator;
import com.evsator.map.LinkNode;
import com.evsator.map.LinkedNode;
import com.evsator.map.MapLayer;
import com.evsator.map.RoadLink;
import com.evsator.map.RouteCursor;

/**
 * Builds the map as an SVG document once, then on each render call only changes rotation,
 * translation and scale until a rebuild is due. All state is static, so every caller shares one
 * document.
 */
public class SvgMapRenderer {

	private static boolean needsRebuild = true;
	private static ScalableImage svgImage = null;
	private static ScalableGraphics scalableGraphics;
	private static String svgNamespace = "http://www.w3.org/2000/svg";
	/**
	 * Center the current document was built around; every point in it is stored relative to this
	 * position.
	 */
	private static long lastCenterX = 0;
    private static long lastCenterY = 0;
		
    /**
     * Drops the document so the next render builds it again from the current data.
     */
    public static void reset(){
    	svgImage = null;
		needsRebuild = true;
    }
	
	public static void render(Graphics g) {
		try {
			// A centerX of exactly 0 draws nothing, not even the document built earlier.
			if(Compass.centerX==0)
				return;
			// Rebuild when asked, or when the center has moved 10000 or more in summed x and y
			// distance. A move of 6000 in x and 4000 in y triggers it; 9999 in all does not.
			if (needsRebuild
					|| (Math.abs((Compass.centerX - lastCenterX))+Math.abs((Compass.centerY - lastCenterY))) 
					>=10000) 
			{
				// Need to rebuild svg content...

				svgImage=null;
				// Cleared before building, so an exception part way through leaves the partly
				// built document in use until reset or the next large move.
				needsRebuild = false;
				lastCenterX = Compass.centerX;
				lastCenterY = Compass.centerY;
				scalableGraphics = ScalableGraphics.createInstance();
				scalableGraphics.setRenderingQuality(2);
				SVGImage image = SVGImage.createEmptyImage(null);
				svgImage = image;
				Element root = image.getDocument().getDocumentElement();
				
				SVGElement svgEllipse = 
						(SVGElement)image.getDocument().createElementNS(svgNamespace,"ellipse");

					svgEllipse.setFloatTrait("cx", Compass.centerX);
					svgEllipse.setFloatTrait("cy", Compass.centerY);
					svgEllipse.setFloatTrait("rx", 5f);
					svgEllipse.setFloatTrait("ry", 5f);
					svgEllipse.setTrait("stroke", "blue");
					svgEllipse.setTrait("fill", "red");
					svgEllipse.setFloatTrait("stroke-width", 4f);

                    
					SVGElement svgEllipse2 = 
						(SVGElement)image.getDocument().createElementNS(svgNamespace,"ellipse");
					svgEllipse2.setFloatTrait("cx", 100000f);
					svgEllipse2.setFloatTrait("cy", 20f);
					svgEllipse2.setFloatTrait("rx", 20f);
					svgEllipse2.setFloatTrait("ry", 20f);

                    
                    root.appendChild(svgEllipse2);

				// Each bucket draws its layers and then its road links. Later elements paint over
				// earlier ones, so a bucket's links sit above its own layers.
				for (int hashChain = 0; hashChain < ScreenManager.getInstance().nodeIndex.buckets.length; hashChain++) {
					LongTreeMap currentMapLayers = null;
					currentMapLayers = ScreenManager.getInstance().nodeIndex
							.getLayers(hashChain);
					// Multiple layers...
					if (currentMapLayers != null) {
						LongTreeIterator iter = currentMapLayers.iterator();
						while (iter.hasNext()) {

							SVGRGBColor svgLayerColor;
							SVGRGBColor svgLayerBorderColor;

							// Get layer nodes

							MapLayer layer = (MapLayer) iter.next();
							RouteCursor mapLayerNodes = layer.getNodes();
							while (!mapLayerNodes.isDone()) {
								// bit shift right to get colors for red, green & blue
								svgLayerColor = 
									(SVGRGBColor)((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppSettings.layerColors[layer.layerType] >> 16 & 0xFF, 
											AppSettings.layerColors[layer.layerType] >> 8 & 0xFF, 
											AppSettings.layerColors[layer.layerType]  & 0xFF);
								svgLayerBorderColor = 
									(SVGRGBColor)((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppSettings.layerColors[layer.layerType] >> 16 & 0xFF, 
											AppSettings.layerColors[layer.layerType] >> 8 & 0xFF, 
											AppSettings.layerColors[layer.layerType] & 0xFF);
								CoordIterator mapNodesIter = mapLayerNodes.snapshot();
								// SVG points string...
								String svgPoints="";
								while(!mapNodesIter.isDone()){
									
									// x is the offset from the center times xScale/1024, so xScale
									// 512 turns an offset of 2000 into 1000. y is not scaled, only
									// negated, so a larger map y draws higher.
									svgPoints += ((mapNodesIter.getX() - Compass.centerX) * Compass.xScale / 1024) + "," + 
									(-(mapNodesIter.getY()- Compass.centerY)) + " ";
									mapNodesIter.advance();
									
								}

								if (AppSettings.filledLayers[layer.layerType] == true) {
									SVGElement svgPolygon = null;
									svgPolygon = 
										(SVGElement)image.getDocument().createElementNS(svgNamespace,"polygon");
									svgPolygon.setTrait("points", svgPoints);
									svgPolygon.setRGBColorTrait("fill", svgLayerColor);
									image.getDocument().getDocumentElement().appendChild((Element)svgPolygon);
								} else {
									SVGElement svgPolyLine = null;
	
									svgPolyLine = 
										(SVGElement)image.getDocument().createElementNS(svgNamespace,"polyline");
									svgPolyLine.setTrait("points", svgPoints);
									svgPolyLine.setTrait("fill", "none");
									image.getDocument().getDocumentElement().appendChild((Element)svgPolyLine);
									svgPolyLine.setRGBColorTrait("stroke", svgLayerBorderColor);
									// A positive width is drawn twice as wide; zero or less falls
									// back to 4.
									if (AppSettings.lineWidths[layer.layerType] > 0) {
										svgPolyLine.setFloatTrait("stroke-width",  2 * AppSettings.lineWidths[layer.layerType]);
									} else {
										svgPolyLine.setFloatTrait("stroke-width", 4f);
									}
									image.getDocument().getDocumentElement().appendChild((Element)svgPolyLine);
								}					
								mapLayerNodes.advance();

							}
						}
					}

					CacheEntry mapNode = ScreenManager.getInstance().nodeIndex.buckets[hashChain];
					while (mapNode != null) {

						// Junction nodes are not drawn.
						if (mapNode instanceof LinkedNode) {
							
							SVGRGBColor svgLayerColor;
							SVGRGBColor svgLayerBorderColor;
							int col = 0;
							svgLayerColor = 
								((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppSettings.layerColors[col] >> 16 & 0xFF, 
										AppSettings.layerColors[col] >> 8 & 0xFF, 
										AppSettings.layerColors[col]  & 0xFF);
							svgLayerBorderColor = 
								((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppSettings.layerColors[col] >> 16 & 0xFF, 
										AppSettings.layerColors[col] >> 8 & 0xFF, 
										AppSettings.layerColors[col] & 0xFF);
								
						}else
						// Road links are drawn as polylines.
						if (mapNode instanceof RoadLink) {
							
							// The line runs through the start of every segment and the end of the
							// last one, so segments A to B and B to C give the points A, B, C.
							RoadLink currentLink = ((RoadLink) mapNode);
							// Draw each segment...
							LinkNode linkHead = currentLink.firstLink;
							LinkNode linkTail = null;
							SVGElement svgPolyLine = null;

							String svgPoints="";
							SVGRGBColor svgLayerColor = 
							(SVGRGBColor)((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppSettings.layerColors[currentLink.roadType] >> 16 & 0xFF, 
									AppSettings.layerColors[currentLink.roadType] >> 8 & 0xFF, 
									AppSettings.layerColors[currentLink.roadType]  & 0xFF);
							SVGRGBColor svgLayerBorderColor = 
								(SVGRGBColor)((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppSettings.borderColors[currentLink.roadType] >> 16 & 0xFF, 
										AppSettings.borderColors[currentLink.roadType] >> 8 & 0xFF, 
										AppSettings.borderColors[currentLink.roadType] & 0xFF);

							while (linkHead != null) {
								svgPoints += ((linkHead.start.x - Compass.centerX) * Compass.xScale / 1024) + "," + 
									(-(linkHead.start.y- Compass.centerY)) + " ";
								linkTail = linkHead;
								linkHead = linkHead.next;
							}
							
							// A road link with no segments adds nothing.
							if(linkTail!=null){

								svgPoints += ((linkTail.end.x - Compass.centerX) * Compass.xScale / 1024) + "," + 
								(-(linkTail.end.y- Compass.centerY)) + " ";
								

								svgPolyLine = (SVGElement)image.getDocument().createElementNS(svgNamespace,"polyline");
								svgPolyLine.setTrait("points", svgPoints);
								svgPolyLine.setTrait("fill", "none");

								if (AppSettings.lineWidths[currentLink.roadType] > 0) {
									if(svgLayerColor!=svgLayerBorderColor){
										
										// The border line is appended before the inner line so the
										// inner line paints over it. With lineWidths 3 the border
										// line is 13 wide and the inner line 6, leaving 3.5 of
										// border on each side.
										SVGElement svgPolyLine2 = (SVGElement)image.getDocument().createElementNS(svgNamespace,"polyline");
										svgPolyLine2.setTrait("points", svgPoints);
										svgPolyLine2.setTrait("fill", "none");
										svgPolyLine2.setRGBColorTrait("stroke", svgLayerBorderColor);
										svgPolyLine2.setFloatTrait("stroke-width",  (7+(2 * AppSettings.lineWidths[currentLink.roadType])));
										svgPolyLine2.setTrait("stroke-linejoin","round");
										image.getDocument().getDocumentElement().appendChild((Element)svgPolyLine2);
									}
									svgPolyLine.setRGBColorTrait("stroke", svgLayerColor);
									svgPolyLine.setFloatTrait("stroke-width", 2 * AppSettings.lineWidths[currentLink.roadType]);
									svgPolyLine.setTrait("stroke-linejoin","round");
								} else {
									// Without a positive width the link is a 2-wide line in its
									// border color.
									svgPolyLine.setRGBColorTrait("stroke", svgLayerBorderColor);
									svgPolyLine.setFloatTrait("stroke-width", 2f);
								}
								
								image.getDocument().getDocumentElement().appendChild((Element)svgPolyLine);

						}
							
							
					}
									
					
					mapNode = mapNode.getNext();
					}
				}

				
			}
			// Runs on every call: the document stays put while the view moves. At zoom 2048 (scale
			// 2), a center move of 100 in x shifts the drawing 200 to the left. y shifts the other
			// way because y is negated.
			SVGSVGElement svgRoot = (SVGSVGElement)((SVGImage)svgImage).getDocument().getDocumentElement();
			svgRoot.setCurrentRotate(Compass.rotation);

				
			svgRoot.getCurrentTranslate().setX((g.getClipWidth() / 2)
					+ ((float) (-Compass.centerX + lastCenterX) * Compass.zoom) / 1024f);
			svgRoot.getCurrentTranslate().setY((g.getClipHeight() / 2)
					+ ((float) (Compass.centerY - lastCenterY) * Compass.zoom) / 1024f);
			// zoom is in 1024ths, so 1024 draws at scale 1.
			svgRoot.setCurrentScale(Compass.zoom / 1024f);
			scalableGraphics.bindTarget(g);
			
			// Explicitly set the size
			svgImage.setViewportWidth(g.getClipWidth());
			svgImage.setViewportHeight(g.getClipHeight());

			scalableGraphics.render(0,0, svgImage);
			scalableGraphics.releaseTarget();
			

		} catch (Exception e) {
			// Every failure is swallowed and the map is simply not drawn for this call; the
			// message is logged only in debug mode.
			if (AppSettings.debug) {
				Log.debug("Exception trying SVG"
						+ e.getMessage());
			}
		}
	}
}
