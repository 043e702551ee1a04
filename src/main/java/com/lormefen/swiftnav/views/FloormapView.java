/*
 * Shows a floor map that a finger drags, and keeps the zoom and the pan offset that place the map.
 * Touch moves change the offset, and each draw builds a matrix from the zoom and offset and hands
 * it to the listener, which paints the map through it. zoomToPoint centres the map on an image
 * point. If the view has no size yet, the point is parked in pendingPoint and applied in
 * onSizeChanged.
 */
package com.lormefen.swiftnav.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a floor map that a finger pans. The map itself is drawn by the listener, through the
 * matrix that places it at the current zoom and offset.
 */
public class FloormapView extends View {

	public interface OnDrawListener {
		void onDraw(Canvas canvas, Matrix matrix, float zoomLevel);
	}

	private OnDrawListener drawListener;
	/**
	 * Already scaled for screen density: a zoom of 0.5 with a dpiFactor of 2 gives 1.0.
	 */
	private float zoom;
	private float offsetX = 0;
	private float offsetY = 0;
	private float lastX;
	private float lastY;
	private float[] pendingPoint = null;

	public FloormapView(Context context, float zoom, float dpiFactor) {
		super(context);
		this.zoom = zoom * dpiFactor;
	}

	/** width and height are the map's; the view fills its parent whatever they are. */
	public void setOnDrawListener(OnDrawListener listener, int width, int height) {
		drawListener = listener;
	}

	/** Centres the map on a point of the floor image, once the view has a size. */
	public void zoomToPoint(float x, float y) {
		if (getWidth() == 0) {
			pendingPoint = new float[] { x, y };
			return;
		}
		// Places image point x at the horizontal centre. With width 480, x 300 and zoom 1.0,
		// offsetX is 240 - 300 = -60, so x lands at 300 + (-60) = 240.
		offsetX = getWidth() / 2f - x * zoom;
		offsetY = getHeight() / 2f - y * zoom;
		invalidate();
	}

	/** Shows the floor from its top left corner. */
	public void setInitialView(int floor) {
		// Clearing the pending point keeps an earlier zoomToPoint, made before layout, from
		// overriding this view.
		pendingPoint = null;
		offsetX = 0;
		offsetY = 0;
		invalidate();
	}

	public void onCleanUp() {
		// With no listener, onDraw paints nothing, so the view no longer calls back into its
		// owner.
		drawListener = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingPoint != null) {
			zoomToPoint(pendingPoint[0], pendingPoint[1]);
			// Cleared after use, so later size changes don't re-centre the map.
			pendingPoint = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			// Claiming the down event is what makes the view receive the move events that follow.
			return true;
		case MotionEvent.ACTION_MOVE:
			// The offset grows by the finger's movement since the last event, so the map follows
			// the finger one to one.
			offsetX += event.getX() - lastX;
			offsetY += event.getY() - lastY;
			lastX = event.getX();
			lastY = event.getY();
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawListener != null) {
			Matrix matrix = new Matrix();
			// Scale first, then translate: an image point p lands at p * zoom + offset, the same
			// mapping zoomToPoint solves for.
			matrix.setScale(zoom, zoom);
			matrix.postTranslate(offsetX, offsetY);
			drawListener.onDraw(canvas, matrix, zoom);
		}
	}
}
