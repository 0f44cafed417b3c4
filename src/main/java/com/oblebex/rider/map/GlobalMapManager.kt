/*
 * Wraps a Mapbox MapView behind BaseMapManager so callers can drive the map, markers, a route
 * line, a region polygon and the device location without touching Mapbox types. createMapView must
 * run first; it builds the view and hooks an activity lifecycle observer that attaches the drag
 * listener on resume, detaches it on pause and tears everything down on destroy. initMapView then
 * creates the annotation managers, installs touch and click handling and loads the style, so
 * marker, polyline and region calls made before it find null managers and do nothing. Drag state
 * flows from mOnMoveListener into isMapBoxMoving and the caller's moveConsumer.
 */
package com.oblebex.rider.map

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.Consumer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.entity.LatLong
import com.oblebex.rider.extensions.resumeWhenActive
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ScreenUtil
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.camera
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotation
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotation
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolygonAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class GlobalMapManager : BaseMapManager() {
    /**
     * Built once from the application context when the manager is constructed and reused by both
     * location paths below.
     */
    var fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(ContextProvider.applicationContext)

    /**
     * Null until createMapView and again after destroyMapView; most methods bail out or become
     * no-ops through safe calls while it is null.
     */
    private var mapView: MapView? = null

    /**
     * Created by initMapView; markers, the polyline and the polygon each need their manager, so
     * they are silently skipped before that call.
     */
    private var mPointAnnotationManager: PointAnnotationManager? = null
    private var mPolylineAnnotationManager: PolylineAnnotationManager? = null
    private var mPolygonAnnotationManager: PolygonAnnotationManager? = null

    /**
     * Only one polyline and one polygon are tracked, so a second add overwrites the reference and
     * later update or remove calls act on the newest one.
     */
    private var mPolylineAnnotation: PolylineAnnotation? = null
    private var mPolygonAnnotation: PolygonAnnotation? = null
    /**
     * Holds the annotation created with id -1 and is kept apart from mMarkers, so index-based
     * marker calls never reach it.
     */
    private var mUserMaker: PointAnnotation? = null

    /**
     * Markers with id >= 0 in creation order; positions are the indexes used by updateMarker and
     * removeMarker, and they shift after a removal.
     */
    private val mMarkers: MutableList<PointAnnotation> = mutableListOf()
    /**
     * Read on every ACTION_DOWN by the touch listener and when the style finishes loading, so
     * changing it affects the next touch.
     */
    private var mIsInteractive: Boolean = false

    private var moveConsumer: Consumer<Boolean>? = null
    /**
     * True between onMoveBegin and onMoveEnd of a drag; exposed through moveStatus and reset
     * whenever a style loads or the view is destroyed.
     */
    private var isMapBoxMoving = false

    private val mOnMoveListener = object : OnMoveListener {
        override fun onMove(detector: MoveGestureDetector): Boolean {
            // Returning false leaves the drag to Mapbox, so the map still pans; this listener only
            // observes begin and end.
            return false
        }

        override fun onMoveBegin(detector: MoveGestureDetector) {
            isMapBoxMoving = true
            moveConsumer?.accept(true)
        }

        override fun onMoveEnd(detector: MoveGestureDetector) {
            isMapBoxMoving = false
            moveConsumer?.accept(false)
        }
    }

    override fun init(application: Application) {
    }

    @SuppressLint("MissingPermission")
    private fun getLocationOnce(continuation: CancellableContinuation<LatLong>) {
        // At most one fix is asked for with high accuracy; the 10000 ms and 5000 ms intervals only
        // shape how that single update is scheduled.
        val locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 10000
            fastestInterval = 5000
            numUpdates = 1
        }

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a last location is ignored and the request keeps waiting; on
                // success the continuation resumes and updates are removed.
                result.lastLocation?.let { location ->
                    continuation.resume(LatLong(location.latitude, location.longitude))
                    fusedLocationClient.removeLocationUpdates(this)
                }
            }
        }

        // Callbacks are delivered on the main looper, so the continuation resumes from the main
        // thread.
        fusedLocationClient.requestLocationUpdates(
            locationRequest, locationCallback, Looper.getMainLooper()
        )
        // A caller that stops waiting stops the updates too.
        continuation.invokeOnCancellation { fusedLocationClient.removeLocationUpdates(locationCallback) }
    }

    /**
     * Tries the cached last location first and falls back to a fresh single request when it is
     * null, handing over the same continuation; a task failure resumes with an exception whose
     * message carries the stack trace text.
     */
    @SuppressLint("MissingPermission")
    override suspend fun getCurrentLocation(): LatLong = suspendCancellableCoroutine { cont ->
        val locationTask = fusedLocationClient.lastLocation
        locationTask.addOnSuccessListener { location: Location? ->
            if (location != null) {
                cont.resume(LatLong(location.latitude, location.longitude))
            } else {
                LogHelper.logd(TAG, "lastLocation null, try request")
                getLocationOnce(cont)
            }
        }.addOnFailureListener { exception: Exception ->
            val errorMessage = "location fail:${Log.getStackTraceString(exception)}"
            LogHelper.loge(TAG, errorMessage)
            cont.resumeWithException(Exception(errorMessage))
        }
    }

    /**
     * Annotations are removed before the managers are nulled, because each remove call goes
     * through a manager and would be skipped once it is null.
     */
    override fun destroyMapView() {
        removePolyline()
        removeAllMarker()
        removeUserMarker()
        isMapBoxMoving = false
        moveConsumer = null
        mPointAnnotationManager = null
        mPolylineAnnotationManager = null
        mapView = null
    }

    /**
     * Get map move status.
     */
    override val moveStatus: Boolean
        get() = isMapBoxMoving

    /**
     * A zoom of exactly 0.0 keeps the current zoom, so initCamera(p, 0.0) at zoom 14 recenters on
     * p and stays at 14; padding is reset to zero and the move eases over 100 ms.
     */
    override fun initCamera(latLong: LatLong, zoom: Double) {
        val mMapView = mapView ?: return
        val zoomLevel = if (zoom == 0.0) {
            mMapView.getMapboxMap().cameraState.zoom
        } else {
            zoom
        }

        val animationOptions = MapAnimationOptions.Builder().duration(100L).build()
        val camera = mMapView.camera
        val cameraOptions = CameraOptions.Builder()
            .center(Point.fromLngLat(latLong.longitude, latLong.latitude))
            .zoom(zoomLevel)
            .padding(EdgeInsets(0.0, 0.0, 0.0, 0.0))
            .build()

        camera.easeTo(cameraOptions, animationOptions)
    }

    /**
     * Projects the current center to screen pixels, moves it up by slideAmount dp and recenters on
     * the coordinate found there, so the content shifts down on screen; for example 50 dp at
     * density 2 turns a center pixel (540, 960) into (540, 860).
     */
    override fun slideMapDown(slideAmount: Int) {
        val map = mapView?.getMapboxMap() ?: return

        // Get center point
        val centerPoint = map.cameraState.center
        val screenCoordinate = map.pixelForCoordinate(centerPoint)

        val radiusDp = slideAmount
        val radiusPx = ScreenUtil.dp2FloatPx(ContextProvider.applicationContext, radiusDp)

        val updatedCenterPoint = map.coordinateForPixel(
            ScreenCoordinate(screenCoordinate.x, screenCoordinate.y - radiusPx)
        )

        // Get camera plugin
        val animationOptions = MapAnimationOptions.Builder().duration(100L).build()
        val camera = mapView?.camera

        camera?.easeTo(
            CameraOptions.Builder()
                .center(Point.fromLngLat(updatedCenterPoint.longitude(), updatedCenterPoint.latitude()))
                .build(),
            animationOptions
        )
    }

    /**
     * Creates a fresh MapView on every call and ties its listener setup and teardown to the
     * activity lifecycle.
     */
    override fun createMapView(activity: AppCompatActivity): View {
        mapView = MapView(activity)

        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
                // The drag listener is attached only while resumed and removed on pause, so no
                // move events reach moveConsumer while the activity is paused.
                mapView?.let { view ->
                    view.gestures.addOnMoveListener(mOnMoveListener)
                }
            }

            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)
                mapView?.let { view ->
                    view.gestures.removeOnMoveListener(mOnMoveListener)
                }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
                // Destroys the map state and unregisters this observer so it does not outlive the
                // activity.
                destroyMapView()
                activity.lifecycle.removeObserver(this)
            }
        })

        // mapView was assigned at the start of this method on the same call.
        return mapView!!
    }

    /**
     * Requires createMapView to have run: mapView is dereferenced with !! further down and throws
     * if it is null.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun initMapView(
        darkTheme: Boolean,
        isInteractive: Boolean,
        initComplete: () -> Unit,
        markerConsumer: Consumer<Int>,
        moveConsumer: Consumer<Boolean>,
    ) {
        this.mIsInteractive = isInteractive
        // On ACTION_DOWN an interactive map asks its parent not to intercept, so a scrolling
        // container does not steal the drag; up or cancel hands control back. Returning false lets
        // the MapView still process every event.
        mapView?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    LogHelper.logd(TAG, "requestDisallowInterceptTouchEvent: $mIsInteractive")
                    v.parent.requestDisallowInterceptTouchEvent(mIsInteractive)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    LogHelper.logd(TAG, "requestDisallowInterceptTouchEvent: false")
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }

        this.moveConsumer = moveConsumer

        // Annotation api
        val annotationApi = mapView!!.annotations
        // Points live on MARKER_LAYER_ID and polylines are placed below that layer, so markers
        // always draw over the route; polygons use the default placement.
        val pointManagerConfig = AnnotationConfig(layerId = MARKER_LAYER_ID)
        val linearManagerConfig = AnnotationConfig(belowLayerId = MARKER_LAYER_ID)
        mPointAnnotationManager = annotationApi.createPointAnnotationManager(pointManagerConfig)
        mPolylineAnnotationManager = annotationApi.createPolylineAnnotationManager(linearManagerConfig)
        mPolygonAnnotationManager = annotationApi.createPolygonAnnotationManager()

        // Marker click listeners
        mPointAnnotationManager?.addClickListener { annotation ->
            if (annotation.data?.isJsonObject == true) {
                annotation.data?.asJsonObject?.get("id")?.let {
                    markerConsumer.accept(it.asInt)
                }
                true // Consume clickListener
            } else {
                false
            }
        }

        // Style
        mapView?.let { view ->
            view.getMapboxMap().apply {
                // The style comes from a bundled asset picked by darkTheme.
                val assetPath = if (darkTheme) {
                    "mapbox_dark_style.json"
                } else {
                    "mapbox_style.json"
                }
                // Runs only once the style has loaded: branding overlays are hidden, rotation is
                // always off and the other gestures follow mIsInteractive, then initComplete is
                // called.
                loadStyle("asset://$assetPath") {
                    view.scalebar.enabled = false
                    view.logo.enabled = false
                    view.attribution.enabled = false
                    view.gestures.apply {
                        rotateEnabled = false
                        pitchEnabled = mIsInteractive
                        scrollEnabled = mIsInteractive
                        pinchToZoomEnabled = mIsInteractive
                        doubleTapToZoomInEnabled = mIsInteractive
                        doubleTouchToZoomOutEnabled = mIsInteractive
                        quickZoomEnabled = mIsInteractive
                    }
                    isMapBoxMoving = false
                    initComplete()
                }
            }
        }
    }

    /**
     * Returns the current zoom, or 0.0 when there is no map view.
     */
    override fun getScale(): Double {
        return mapView
            ?.getMapboxMap()
            ?.cameraState
            ?.zoom
            ?: 0.0
    }

    /**
     * Returns the camera center, or LatLong(0.0, 0.0) when there is no map view, which cannot be
     * told apart from a real center at that point.
     */
    override fun getCenterPointLatLong(): LatLong {
        return mapView
            ?.getMapboxMap()
            ?.cameraState
            ?.let { LatLong(it.center.latitude(), it.center.longitude()) } ?: LatLong(0.0, 0.0)
    }

    /**
     * Resumes with the captured bitmap, or with null when there is no map view or the snapshot
     * yields no bitmap.
     */
    override suspend fun snapShot(): Bitmap? = suspendCancellableCoroutine { cont ->
        mapView?.snapshot { bitmap ->
            bitmap?.let {
                cont.resumeWhenActive(it)
            } ?: cont.resumeWhenActive(null)
        } ?: cont.resumeWhenActive(null)
    }

    /**
     * anchor 1 centers the icon on the point and any other value anchors its bottom edge; the icon
     * bitmap is decoded from resources on each call and the id is stored in the annotation data
     * for the click listener.
     */
    override fun createMarker(latLong: LatLong, markerImage: Int, id: Int, anchor: Int) {
        mPointAnnotationManager?.apply {
            val pointAnnotationOptions: PointAnnotationOptions = PointAnnotationOptions()
                .withPoint(
                    Point.fromLngLat(
                        latLong.longitude, latLong.latitude
                    )
                )
                .withIconImage(
                    BitmapFactory.decodeResource(
                    ContextProvider.applicationContext.resources, markerImage
                    )
                )
                .withIconAnchor(if (anchor == 1) {
                    IconAnchor.CENTER
                } else {
                    IconAnchor.BOTTOM
                })
                .withData(JsonObject().apply {
                    addProperty("id", id)
                })
            val annotation = create(pointAnnotationOptions)
            // Id -1 marks the user marker
            if (id == -1) {
                mUserMaker = annotation
            } else if (id >= 0) {
                mMarkers.add(annotation)
            }
        }
    }

    /**
     * Goes through createMarker with id -1, so the new annotation replaces the tracked user marker
     * reference.
     */
    override fun createUserMarker(latLong: LatLong, markerImage: Int, anchor: Int) {
        createMarker(latLong, markerImage, -1, anchor)
    }

    /**
     * An out-of-range index is ignored; with three markers, -1 resolves to index 2, and a
     * markerImage of 0 or less keeps the current icon and only moves the marker.
     */
    override fun updateMarker(markerIndex: Int, latLong: LatLong, markerImage: Int) {
        // Index -1 targets the last marker
        val index = if (markerIndex == -1) {
            mMarkers.size - 1
        } else {
            markerIndex
        }
        mMarkers.getOrNull(index)?.let { annotation ->
            annotation.geometry = Point.fromLngLat(latLong.longitude, latLong.latitude)
            if (markerImage > 0) {
                annotation.iconImageBitmap = BitmapFactory.decodeResource(
                    ContextProvider.applicationContext.resources, markerImage
                )
            }
            mPointAnnotationManager?.update(annotation)
        }
    }

    /**
     * Moves only the tracked user marker; nothing happens if none was created or it was removed.
     */
    override fun updateUserMarker(latLong: LatLong) {
        mUserMaker?.let { annotation ->
            annotation.geometry = Point.fromLngLat(latLong.longitude, latLong.latitude)
            mPointAnnotationManager?.update(annotation)
        }
    }

    /**
     * Deletes every indexed marker but leaves the user marker on the map.
     */
    override fun removeAllMarker() {
        mMarkers.forEach {
            mPointAnnotationManager?.delete(it)
        }
        mMarkers.clear()
    }

    /**
     * Deleting shifts later markers down by one, so with three markers removing index 0 makes the
     * former index 1 become index 0.
     */
    override fun removeMarker(markerIndex: Int) {
        mPointAnnotationManager?.let { manager ->
            mMarkers.getOrNull(markerIndex)?.let { annotation ->
                manager.delete(annotation)
                mMarkers.remove(annotation)
            }
        }
    }

    override fun removeUserMarker() {
        mUserMaker?.let { annotation ->
            mPointAnnotationManager?.delete(annotation)
            mUserMaker = null
        }
    }

    /**
     * Builds the route only when a map view exists, and stores the created annotation as the
     * single tracked polyline.
     */
    override fun addPolyline(
        latLongs: List<LatLong>,
        lineWidth: Double,
        lineColor: Int,
        lineBorderWidth: Double,
        lineBorderColor: Int
    ) {
        mapView?.let { map ->
            val options = PolylineAnnotationOptions()
                .withPoints(latLongs.map { Point.fromLngLat(it.longitude, it.latitude) })
                .withLineColor(lineColor)
                .withLineWidth(lineWidth)
                .withLineBorderColor(lineBorderColor)
                .withLineBorderWidth(lineBorderWidth)
            mPolylineAnnotation = mPolylineAnnotationManager?.create(options)
        }
    }

    /**
     * Replaces the whole point list of the tracked polyline rather than appending to it.
     */
    override fun updatePolyline(latLongs: List<LatLong>) {
        mPolylineAnnotation?.let {
            it.points = latLongs.map { item ->
                Point.fromLngLat(item.longitude, item.latitude)
            }
            mPolylineAnnotationManager?.update(it)
        }
    }

    override fun removePolyline() {
        mPolylineAnnotation?.let {
            mPolylineAnnotationManager?.delete(it)
        }
        // The reference is cleared even when no manager was available to delete it.
        mPolylineAnnotation = null
    }

    /**
     * The coordinates form a single outer ring wrapped in a one-element list; alpha becomes the
     * fill opacity.
     */
    override fun addRegion(coordinates: List<LatLong>, color: Int, borderWidth: Int, alpha: Float) {
        val options = PolygonAnnotationOptions()
            .withPoints(listOf(coordinates.map { Point.fromLngLat(it.longitude, it.latitude) }))
            .withFillColor(color)
            .withFillOpacity(alpha.toDouble())
        mPolygonAnnotation = mPolygonAnnotationManager?.create(options)
    }

    /**
     * Deletes the tracked polygon from its manager when both exist.
     */
    override fun removeRegion() {
        mPolygonAnnotation?.let {
            mPolygonAnnotationManager?.delete(it)
        }
    }

    /**
     * Updates mIsInteractive too, so the next ACTION_DOWN uses the new value; rotation stays
     * disabled whatever is passed.
     */
    override fun changeInteractive(interactive: Boolean) {
        this.mIsInteractive = interactive
        mapView?.apply {
            gestures.apply {
                pitchEnabled = interactive
                scrollEnabled = interactive
                pinchToZoomEnabled = interactive
                doubleTapToZoomInEnabled = interactive
                doubleTouchToZoomOutEnabled = interactive
                quickZoomEnabled = interactive
            }
        }
    }

    /**
     * Paddings arrive in dp and are converted to pixels; EdgeInsets takes them in top, left,
     * bottom, right order, and the camera that fits all points inside that inset area is eased to
     * over 300 ms.
     */
    override fun autoScale(latLongs: List<LatLong>, left: Int, top: Int, right: Int, bottom: Int) {
        mapView?.getMapboxMap()?.let { map ->
            val points = latLongs.map { Point.fromLngLat(it.longitude, it.latitude) }
            val cameraPosition = map.cameraForCoordinates(
                points,
                EdgeInsets(
                    ScreenUtil.dp2px(ContextProvider.applicationContext, top).toDouble(),
                    ScreenUtil.dp2px(ContextProvider.applicationContext, left).toDouble(),
                    ScreenUtil.dp2px(ContextProvider.applicationContext, bottom).toDouble(),
                    ScreenUtil.dp2px(ContextProvider.applicationContext, right).toDouble()
                )
            )
            map.easeTo(
                cameraPosition, MapAnimationOptions.Builder().duration(300).build()
            )
        }
    }

    companion object {
        private const val TAG = "GlobalMapManager"

        /**
         * Public so other code can refer to the layer that holds the point annotations.
         */
        const val MARKER_LAYER_ID = "marker_layer_id"
    }
}
