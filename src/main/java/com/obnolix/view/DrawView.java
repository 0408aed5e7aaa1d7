/*
 * Shows a figure made of strokes and checks, stroke by stroke, whether a finger traces it.
 * setLines supplies strokes as point lists in a 300-unit square. onMeasure fixes the square's
 * pixel size and scale, and calculateFullLines turns each stroke's chained quadratic curves into
 * dense pixel samples. onTouchEvent records the finger path and matches it through compruebaTrazo
 * and compruebaDistanciaAFin, advancing currentPoint along stroke currentPath and then currentPath
 * itself. A failed check calls error and a finished figure calls superado, and both report to the
 * DrawResultListener. After an error, touches are ignored until setLines runs again.
 */
package com.obnolix.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View {
    /**
     * Tolerances are in model units, since pixel distances are divided by proportion before
     * comparison. Scores add a distance to ANGLE_DISTANCE_MULTIPLIER times an angle expressed as a
     * fraction of PI.
     */
    int MIN_DISTANCIA_CAPTURA_PUNTOS = 10;
    int MAX_ERROR_SALTO = 120;
    int MAX_ERROR = 200;
    int ANGLE_DISTANCE_MULTIPLIER = 300;
    int DISTANCE_PER_POINT = 40;
    /**
     * inicializa overwrites this, MAX_DISTANCE and MAX_ERROR from preferences.
     */
    double MAX_ANGLE = 0.35; // En PI
    int MAX_DISTANCE = 60;
    int MAX_NUMBER_OF_ERRORS_TO_JUMP = 2;
    int MAX_ERRORS = 1;
    int NUM_PUNTOS_LINEA = 4;

	private int _width = 0, _height = 0;

    private Paint mPaint;
    private Paint backgroundPaint = new Paint();
    private Paint guidesPaint = new Paint();
    /**
     * Hint level for strokes not yet traced: 0 draws them in gray, 1 shows start and end dots, 2
     * only start dots, 3 or more nothing.
     */
    private int level = 0;
    private Path mPath;
    private Point controlPoint = new Point();
    /**
     * Strokes in model units, each a start point followed by curve end points.
     */
    private List<List<Point>> lines;
    /**
     * Pixel samples per stroke built by calculateFullLines, indexed by currentPath and
     * currentPoint.
     */
    private List<List<Point>> fullLines;

    /**
     * Pixels per model unit, side/300. It stays 0 until the first measure, which is why setLines
     * samples only when it is positive.
     */
    private float proportion;
    private int x_desp;
    private int y_desp;
    private int side;

    /**
     * Sample on the current stroke that the trace has reached.
     */
    private int currentPoint;
    /**
     * Stroke being traced; it equals lines.size() once all are done.
     */
    private int currentPath;
    private boolean error = false;
    private boolean disableDrawing = false;

    /**
     * Finger points of the current touch, started fresh on each ACTION_DOWN.
     */
    private List<Point> trazado_manual;

    private DrawResultListener drlistener;

    public DrawView(Context context, AttributeSet attr) {
        super(context, attr);
        inicializa();
    }
    
    public DrawView(Context context) {
        super(context);
        inicializa();
    }

    public void setDrawResultListener(DrawResultListener drlistener) {
        this.drlistener = drlistener;
    }

    ShapeDrawable circle = new ShapeDrawable(new OvalShape());
    Path path = new Path();
    private void inicializa() {
    	// Cogemos las preferencias
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
    	// Preferences hold these as strings, so a non-numeric value throws during construction.
    	MAX_ANGLE = Float.parseFloat(sharedPref.getString("pref_exercise_angle_sensibility", "0.35"));
    	MAX_DISTANCE = Integer.parseInt(sharedPref.getString("pref_exercise_distance_sensibility", "60"));
        MAX_ERROR = Integer.parseInt(sharedPref.getString("pref_exercise_error_sensibility", "200"));
        mPath = new Path();

        // PAINT OBJECTS SETTINGS
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFAAAAAA);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);



        backgroundPaint.setColor(0xFFFFFFFF);
        guidesPaint.setColor(0xFF888888);
        guidesPaint.setStrokeWidth(1);



    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
    	int height = MeasureSpec.getSize(heightMeasureSpec); 
    	int width = MeasureSpec.getSize(widthMeasureSpec); 

    	// Both sides are cut to the smaller, so width equals height before the offsets are set,
    	// and both offsets come out 0. A 1080 by 1500 spec gives side 1080 and proportion 3.6.
    	if (width>height) {
            width=height;
        } else {
            height=width;
        }

        // Samples hold scaled pixel coordinates, so they are rebuilt only when the size changes.
        if (_height!=height || _width!=width) {
            _height = height;
            _width = width;

            setMeasuredDimension(_width, _height);

            x_desp=0;
            y_desp=0;
            side = _width;
            if (_height<_width) {
                x_desp = (_width-_height)/2;
                side = _height;
            }
            else {
                y_desp = (_height-_width)/2;
            }
            proportion = side/300f;

            calculateFullLines();
        }

    	setMeasuredDimension(_height, _height); 
    }

    public int getCurrentPath() {
        return currentPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dibujamos el fondo
        canvas.drawRect(x_desp,y_desp,x_desp+side,y_desp+side,backgroundPaint);
        // Dibujamos las lineas
		canvas.drawLine(x_desp,y_desp+side/2,x_desp+side,y_desp+side/2,guidesPaint);
		canvas.drawLine(x_desp+side/2,y_desp,x_desp+side/2,y_desp+side,guidesPaint);

        if (lines!=null) {
            int x,y;
            for (int i=0; i<lines.size(); i++) {
                // A stroke is drawn whole on error, once traced, or at level 0; otherwise it gets
                // only hint dots.
                if (error || currentPath>i || level==0) {
                    x = Math.round(lines.get(i).get(0).x*proportion+x_desp);
                    y = Math.round(lines.get(i).get(0).y*proportion+y_desp);
                    controlPoint.set(x,y);
                    // Each segment's control point is the previous one reflected through the last
                    // end point, and the first control is the start itself. For points (0,0),
                    // (10,0), (20,10), the first segment is straight and the second uses control
                    // (20,0).
                    path.moveTo(controlPoint.x,controlPoint.y);
                    for (int j=1; j<lines.get(i).size(); j++) {
                        x = Math.round(lines.get(i).get(j).x*proportion+x_desp);
                        y = Math.round(lines.get(i).get(j).y*proportion+y_desp);
                        path.quadTo(controlPoint.x,controlPoint.y,x,y);
                        controlPoint.x=2*x-controlPoint.x;
                        controlPoint.y=2*y-controlPoint.y;
                    }
                    mPaint.setStrokeWidth(14);
                    // After an error the stroke to retry is green and the others black; otherwise
                    // traced strokes are black and pending ones gray.
                    if (error) {
                        if (currentPath==i) {
                            mPaint.setColor(Color.GREEN);
                        } else {
                            mPaint.setColor(Color.BLACK);
                        }
                    } else {
                        if (currentPath>i)
                            mPaint.setColor(Color.BLACK);
                        else
                            mPaint.setColor(0xFFAAAAAA);
                    }
                    canvas.drawPath(path, mPaint);
                    path.reset();
                } else if (level<3) { // Guias de inicio y final
                    x = Math.round(lines.get(i).get(0).x*proportion+x_desp);
                    y = Math.round(lines.get(i).get(0).y*proportion+y_desp);
                    circle.getPaint().setColor(0xFF888888);
                    circle.setBounds(x-5,y-5,x+5,y+5);
                    circle.draw(canvas);
                    if (level==1) {
                        x = Math.round(lines.get(i).get(lines.get(i).size()-1).x*proportion+x_desp);
                        y = Math.round(lines.get(i).get(lines.get(i).size()-1).y*proportion+y_desp);
                        circle.getPaint().setColor(0xFF888888);
                        circle.setBounds(x-5,y-5,x+5,y+5);
                        circle.draw(canvas);
                    }
                }
            }
        }

        // Dibujamos nuestro trazado manual
        mPaint.setStrokeWidth(8);
        // On error a yellow dot marks the current stroke's start and the finger path is drawn in
        // red.
        if (error) {
            if (lines.get(currentPath).size()>0) {
                mPaint.setColor(0xFFDDFF00);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(Math.round(lines.get(currentPath).get(0).x*proportion+x_desp),Math.round(lines.get(currentPath).get(0).y*proportion+y_desp),13,mPaint);

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(0xFFFF0000);
                canvas.drawPath(mPath, mPaint);
            }
        } else if (currentPath<fullLines.size()) {
            mPaint.setColor(Color.BLACK);
            path.moveTo(fullLines.get(currentPath).get(0).x,fullLines.get(currentPath).get(0).y);
            for (int j=1; j<=currentPoint; j++) {
                if (j<fullLines.get(currentPath).size())
                    path.lineTo(fullLines.get(currentPath).get(j).x, fullLines.get(currentPath).get(j).y);
            }
            canvas.drawPath(path,mPaint);
            path.reset();
        }
	        
    }

    /**
     * Loads a figure and restarts at the first stroke, clearing the error and re-enabling touch.
     */
    public void setLines(List<List<Point>> lines, int level) {
        mPath = new Path();
        this.lines=lines;
        error = false;
        if (proportion>0)
            calculateFullLines();
        this.level=level;
        this.currentPath=0;
        invalidate();
        disableDrawing=false;
    }

    /**
     * Same reset, but tracing resumes at the given stroke, so earlier strokes are drawn as done.
     */
    public void setLines(List<List<Point>> lines, int level, int currentPath) {
        mPath = new Path();
        this.lines=lines;
        error = false;
        if (proportion>0)
            calculateFullLines();
        this.level=level;
        this.currentPath=currentPath;
        invalidate();
        disableDrawing=false;
    }

    private void calculateFullLines() {
        fullLines = new ArrayList<>();
        if (lines!=null) {
            for (int i=0; i<lines.size(); i++) {
                List<Point> line = new ArrayList<>();
                // Uses the same reflected-control scheme as onDraw, so the samples lie on the
                // drawn curve.
                double x1=lines.get(i).get(0).x*proportion+x_desp;
                double y1=lines.get(i).get(0).y*proportion+y_desp;
                double cpx=x1, cpy=y1; // Control point = x1,y1
                double x2,y2;
                for (int j=1; j<lines.get(i).size(); j++) {
                    x2=lines.get(i).get(j).x*proportion+x_desp;
                    y2=lines.get(i).get(j).y*proportion+y_desp;

                    double distance = Math.sqrt(Math.pow(x1-x2,2)+Math.pow(y1-y2,2));
                    // One sample per 40 model units plus three. A 100-unit segment at proportion
                    // 3.6 is 360 px; 360/144 floors to 2, giving 5 samples at t = 0, 0.2, 0.4,
                    // 0.6, 0.8.
                    float num_puntos = (float) Math.floor(distance/(proportion*DISTANCE_PER_POINT))+3;

                    // t never reaches 1, so a segment's end appears only as the next segment's
                    // first sample or through the final add.
                    for (float k=0; k<num_puntos; k++) {
                        float t = k/num_puntos;
                        line.add(new Point(
                                    (int) Math.round((Math.pow(1 - t, 2) * x1) + (2 * t * (1 - t) * cpx) + (Math.pow(t, 2) * x2)),
                                    (int) Math.round((Math.pow(1 - t, 2) * y1) + (2 * t * (1 - t) * cpy) + (Math.pow(t, 2) * y2))));
                    }

                    cpx=2*x2-cpx;
                    cpy=2*y2-cpy;
                    x1=x2;
                    y1=y2;
                }
                // The stroke's last point is added once; a one-point stroke yields just that
                // point.
                line.add(new Point((int) Math.round(x1),(int) Math.round(y1)));
                fullLines.add(line);
            }
        }
    }
    
    /**
     * Scores how well segment p2 follows p1 from the distance between their end points and their
     * direction difference. Within MAX_ANGLE and MAX_DISTANCE the score is model distance plus 300
     * times the angle fraction: 36 px at proportion 3.6 with angle 0.1 gives 10 + 30 = 40. Outside
     * either limit it returns MAX_ERROR + 1, which callers treat as a miss. With the default
     * limits an accepted score is at most 165.
     */
    double getVectorsDistance(Point[] p1, Point[] p2) {
        double distance = distance(p1[1],p2[1]);
        double angle = getVectorAngleDiff(getVector(p1[0],p1[1]), getVector(p2[0],p2[1]));
        return (!(angle>MAX_ANGLE) && !(distance/proportion>MAX_DISTANCE)) ?
                distance/proportion+ANGLE_DISTANCE_MULTIPLIER*angle : MAX_ERROR+1;
    }

    /**
     * Same score for segments given as float coordinates.
     */
    double getVectorsDistanceV2(float p10x, float p10y, float p11x, float p11y, float p20x, float p20y, float p21x, float p21y) {
        double distance = Math.sqrt(Math.pow(p11x-p21x,2)+Math.pow(p11y-p21y,2));
        double angle = Math.abs(getVectorAngleV2(p11x-p10x,p11y-p10y)-getVectorAngleV2(p21x-p20x,p21y-p20y));
        if (angle>Math.PI) {
            angle = 2*Math.PI-angle;
        }
        angle/=Math.PI;
        return (!(angle>MAX_ANGLE) && !(distance/proportion>MAX_DISTANCE)) ?
                distance/proportion+ANGLE_DISTANCE_MULTIPLIER*angle : MAX_ERROR+1;
    }

    /**
     * Weights a pixel distance and an angle fraction the same way as the scores above.
     */
    double getFinalDistance(double dist, double angle) {
        return dist/proportion+ANGLE_DISTANCE_MULTIPLIER*angle;
    }

    private double distance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p1.x-p2.x,2)+Math.pow(p1.y-p2.y,2));
    }
    /**
     * The difference is folded to at most PI and returned as a fraction of it: 0.1 PI and 1.9 PI
     * differ by 1.8 PI, folded to 0.2 PI, giving 0.2.
     */
    private double getVectorAngleDiff(Point p1, Point p2) {
        double dif = Math.abs(getVectorAngle(p1)-getVectorAngle(p2));
        if (dif>Math.PI) {
            dif= 2*Math.PI-dif;
        }
        dif/=Math.PI;
        return dif;
    }
    
    /**
     * Direction chosen by quadrant, between 0 and 2 PI. A rightward vector gives 2 PI rather than
     * 0, which the folding above absorbs; a zero vector gives 1.5 PI.
     */
    private double getVectorAngle(Point vector) {
        if (vector.x==0) {
            if (vector.y>0) {
                return 0.5f*Math.PI;
            } else {
                return 1.5f*Math.PI;
            }
        } else if (vector.x>0) {
            if (vector.y>0) {
                return Math.atan((float)vector.y/(float)vector.x);
            } else {
                return 2f*Math.PI+Math.atan((float)vector.y/(float)vector.x);
            }
        } else {
            return Math.PI+Math.atan((float)vector.y/(float)vector.x);
        }
        
    }


    /**
     * Same quadrant rule on float components.
     */
    private double getVectorAngleV2(float x, float y) {
        if (x==0) {
            if (y>0) {
                return 0.5f*Math.PI;
            } else {
                return 1.5f*Math.PI;
            }
        } else if (x>0) {
            if (y>0) {
                return Math.atan(y/x);
            } else {
                return 2f*Math.PI+Math.atan(y/x);
            }
        } else {
            return Math.PI+Math.atan(y/x);
        }

    }
    
    Point getVector(Point start, Point end) {
        return new Point(end.x-start.x,end.y-start.y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!disableDrawing) {
            Point touched = new Point(Math.round(event.getX()), Math.round(event.getY()));
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Points closer than MIN_DISTANCIA_CAPTURA_PUNTOS model units to the last one
                    // are dropped, so every checked segment has a usable direction.
                    if (!(MIN_DISTANCIA_CAPTURA_PUNTOS>distance(trazado_manual.get(trazado_manual.size()-1),touched)/proportion)) {
                        touch_move(touched.x, touched.y);

                        trazado_manual.add(touched);
                        if (drawStarted) {
                            if (!compruebaTrazo(touched)) {
                                // The first failed check only raises errors to 1, and the second
                                // in the same touch ends the attempt; passing checks do not reset
                                // the count.
                                if (errors>=MAX_ERRORS) {
                                    this.drawStarted =false;
                                    error();
                                }
                                else {
                                    errors++;
                                }

                            } else {
                                invalidate();
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    errors = 0;
                    trazado_manual = new ArrayList<>();
                    trazado_manual.add(touched);

                    // A stroke attempt starts only while strokes remain and only if the touch
                    // lands within MAX_ERROR model units of the stroke's first sample.
                    if (currentPath<lines.size()) {
                        touch_start(touched.x, touched.y);
                        currentPoint=0;
                        if (distance(fullLines.get(currentPath).get(currentPoint),touched)/proportion > MAX_ERROR) {
                            this.drawStarted  = false;
                            error();
                        } else {
                            invalidate();
                            this.drawStarted =true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    currentPoint=0;
                    // The stroke passes only with at least two points and an acceptable end.
                    // Passing moves to the next stroke and clears the previous_possible window.
                    if (this.drawStarted) {
                        if (trazado_manual.size()<2) {
                            error();
                        } else if (!compruebaDistanciaAFin(trazado_manual.get(trazado_manual.size()-1))) {
                            error();
                        } else {
                            currentPath++;
                            previous_possible=0;
                            if (currentPath==lines.size()) {
                                superado();
                            }
                            invalidate();
                            this.drawStarted = false;
                        }
                    }
                    break;
            }
        }
        // Events are always consumed, so the view receives the rest of the gesture.
        return true;
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        // The one-pixel line leaves a visible mark even for a touch without movement.
        mPath.lineTo(x+1,1+y);
    }

    private void touch_move(float x, float y) {
        mPath.lineTo(x,y);
    }

    /**
     * Matches the newest finger segment against the current stroke's samples and moves
     * currentPoint to the best match.
     */
    private boolean compruebaTrazo(Point touched) {
        Point[] drawVector = {trazado_manual.get(trazado_manual.size()-2), trazado_manual.get(trazado_manual.size()-1)};
        Point firstVector = new Point();
        if (currentPoint>0) {
            firstVector = fullLines.get(currentPath).get(currentPoint-1);
        }
        else {
            // At the first sample there is no previous one, so the next sample mirrored through it
            // (2*p0 - p1) supplies the incoming direction.
            firstVector.x=fullLines.get(currentPath).get(currentPoint).x*2-fullLines.get(currentPath).get(currentPoint + 1).x;
            firstVector.y=fullLines.get(currentPath).get(currentPoint).y*2-fullLines.get(currentPath).get(currentPoint + 1).y;
        }
        double menor_distancia = getVectorsDistanceV2(firstVector.x,firstVector.y,fullLines.get(currentPath).get(currentPoint).x,fullLines.get(currentPath).get(currentPoint).y,drawVector[0].x, drawVector[0].y, drawVector[1].x, drawVector[1].y);

        double distancia;

        // The scan only looks forward, so currentPoint never moves back.
        int i=currentPoint+1;
        int num_errors=0;
        int temp_previous_possible=i;
        boolean superadoPuntoSalto=false;
        while (fullLines.get(currentPath).size()>i) {
            distancia = getVectorsDistanceV2(fullLines.get(currentPath).get(i-1).x,fullLines.get(currentPath).get(i-1).y,fullLines.get(currentPath).get(i).x,fullLines.get(currentPath).get(i).y,drawVector[0].x, drawVector[0].y, drawVector[1].x, drawVector[1].y);
            // Once a later sample scores above MAX_ERROR_SALTO while the best is acceptable, the
            // best is frozen. This keeps the trace from jumping to a distant part of the stroke
            // that happens to match.
            if (distancia>MAX_ERROR_SALTO && menor_distancia<=MAX_ERROR) {
                superadoPuntoSalto=true;
            }


            // Misses past the last window count, and the third ends the scan; misses inside the
            // window are passed over.
            if (distancia>MAX_ERROR && i>previous_possible) {
                if (num_errors>=MAX_NUMBER_OF_ERRORS_TO_JUMP) {
                    break;
                } else {
                    num_errors++;
                }
            } else {
                // With <= a tie goes to the later sample.
                if (!superadoPuntoSalto && distancia<=menor_distancia) {
                    currentPoint=i;
                    menor_distancia = distancia;
                }
                temp_previous_possible=i;
            }
            i++;
        }
        // The next call's window ends at the last sample that matched or lay inside the old
        // window.
        previous_possible=temp_previous_possible;
        // The best score starts as the current sample's, so the segment passes if even that is
        // within MAX_ERROR.
        return menor_distancia<=MAX_ERROR;
    }

    /**
     * Misses at or before this sample index are not counted by either check.
     */
    int previous_possible=0;
    /**
     * True from an accepted ACTION_DOWN until lift or error.
     */
    public boolean drawStarted = false;
    /**
     * Failed move checks in the current touch.
     */
    private int errors = 0;
    /**
     * Compares the final finger segment with every remaining segment of the stroke. A third miss
     * beyond previous_possible fails the stroke, so lifting with many unmatched samples ahead
     * fails.
     */
    private boolean compruebaDistanciaAFin(Point touched) {
        Point[] drawVector = {trazado_manual.get(trazado_manual.size()-2), trazado_manual.get(trazado_manual.size()-1)};
        Point[] firstVector = {new Point(), fullLines.get(currentPath).get(currentPoint)};
        if (currentPoint>0)
            firstVector[0] = fullLines.get(currentPath).get(currentPoint-1);
        else {
            firstVector[0].x=fullLines.get(currentPath).get(currentPoint).x*2-fullLines.get(currentPath).get(currentPoint + 1).x;
            firstVector[0].y=fullLines.get(currentPath).get(currentPoint).y*2-fullLines.get(currentPath).get(currentPoint + 1).y;
        }

        Point [] testVector;

        int i=currentPoint+1;
        int num_errors=0;
        while (fullLines.get(currentPath).size()>i) {
            testVector = new Point[]{fullLines.get(currentPath).get(i - 1), fullLines.get(currentPath).get(i)};
            double distancia = getVectorsDistance(testVector, drawVector);
            if (distancia>MAX_ERROR) {
                // Solo considerar un "error" si se da fuera de lo posible
                if (i>previous_possible) {
                    if (num_errors >= MAX_NUMBER_OF_ERRORS_TO_JUMP) {
                        return false;
                    } else {
                        num_errors++;
                    }
                }
            }
            i++;
        }
        return true;
    }

    private void error() {
        // The flag makes onDraw show the stroke to retry and the finger path; touches stay
        // disabled until setLines.
        error = true;
        previous_possible=0;
        disableDrawing = true;
        currentPoint=0;
        invalidate();
        if (drlistener!=null)
            drlistener.onResult(true);
    }

    private void superado() {
        previous_possible=0;
        // Moving currentPath past the last stroke makes onDraw paint every stroke as done.
        currentPath = lines.size();
        invalidate();
        if (drlistener!=null)
            drlistener.onResult(false);
    }
}
