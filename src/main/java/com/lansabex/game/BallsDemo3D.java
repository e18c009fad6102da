/*
 * Simulates balls bouncing inside a fixed 8 by 5 by 5 box and draws them with libGDX. The
 * constructor allocates the per-ball arrays. DemoSelect then loads one of three preset scenarios
 * and builds two sphere models per ball. Each render call first advances the physics by one frame,
 * then draws the box outline and the balls if the box's bounding sphere is in the camera frustum.
 * Physics is event driven: CollisionTime finds the earliest wall or ball-ball contact and records
 * the balls in Whichball1 and Whichball2, while updateWorld steps to each contact within the
 * frame, resolves it through CollisionEdge or CollisionBalls, and recomputes.
 */
package com.lansabex.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

public class BallsDemo3D
{
    /**
     * Box size in world units; ball positions are local coordinates running from 0 to these sizes
     * on each axis, and bottomLeft shifts them into the scene only when drawn.
     */
    static final int WORLD_WIDTH = 8;
    static final int WORLD_HEIGHT = 5;
    static final int WORLD_DEPTH = 5;

    /**
     * Capacity for the per-ball arrays, which the constructor allocates at 40 entries; DemoSelect
     * then lowers it to the preset's ball count, so every preset must use at most 40 balls and
     * loops over NumBalls touch only the leading entries.
     */
    int NumBalls = 40;
    int DelayValue = 10;
    int NumEGs = 13;
    /**
     * Scenario number from the constructor; DemoSelect turns any value outside 1 to 3 into 1.
     */
    int Eg = 3;
    float pi = MathUtils.PI;
    boolean Shown = false;

    /**
     * Two instances per ball, index i in each list belonging to ball i; drawBalls picks one list
     * by camera distance.
     */
    private Array<ModelInstance> instancesHighRez = new Array<ModelInstance>();
    private Array<ModelInstance> instancesLowRez = new Array<ModelInstance>();
    double StartTime = System.currentTimeMillis();

    Vector3 bottomLeft;
    Vector3 centre;
    float boundingSphereRadius;

    float[] PosX;
    float[] LastPosX;
    float[] PosY;
    float[] LastPosY;
    float[] PosZ;
    float[] LastPosZ;
    float[] Vx;
    float[] Vy;
    float[] Vz;
    float[] Radius;
    float[] Mass;
    Color[] Cols;
    Color[] Col;

    private ModelBatch modelBatch;

    /**
     * Frames left until the earliest event found by CollisionTime, counted from the start of the
     * next updateWorld call; it can dip slightly below zero because CollisionTime accepts times
     * down to -0.001.
     */
    float TimeToCollision;

    BallsDemo3D(Vector3 inBottomLeft, int inEg)
    {
        bottomLeft = new Vector3(inBottomLeft);
        // The half depth is subtracted because the box runs from bottomLeft toward negative z,
        // matching drawBalls, which negates each ball's z.
        centre = new Vector3(bottomLeft.x+(float)WORLD_WIDTH/2, bottomLeft.y+(float)WORLD_HEIGHT/2, bottomLeft.z-(float)WORLD_DEPTH/2);
		/*
		                                   z
                 * c                       |
         y   <---|                         |
             b   a                   x-----.
		 */
        float a = WORLD_WIDTH;
        float b = WORLD_HEIGHT;
        float c = WORLD_DEPTH;
        // Full diagonal of the box, sqrt(64 + 25 + 25), about 10.68; half of that already reaches
        // every corner from centre, so the culling sphere encloses the whole box with room to
        // spare.
        boundingSphereRadius = (float)Math.sqrt((a*a) + (b*b) + (c*c));

        int i, k;
        Eg = inEg;
        // Arrays get 40 slots before DemoSelect shrinks NumBalls, which is what lets them hold any
        // preset.
        PosX = new float[NumBalls];
        LastPosX = new float[NumBalls];
        PosY = new float[NumBalls];
        LastPosY = new float[NumBalls];
        PosZ = new float[NumBalls];
        LastPosZ = new float[NumBalls];
        Vx = new float[NumBalls];
        Vy = new float[NumBalls];
        Vz = new float[NumBalls];
        Radius = new float[NumBalls];
        Mass = new float[NumBalls];
        Cols = new Color[10];
        Col  = new Color[NumBalls];

        Cols[0] = Color.RED;
        Cols[1] = Color.CYAN;
        Cols[2] = Color.BLUE;
        Cols[3] = Color.GREEN;
        Cols[4] = Color.YELLOW;
        Cols[5] = Color.MAGENTA;
        Cols[6] = Color.PINK;
        Cols[7] = Color.LIGHT_GRAY;
        Cols[8] = Color.ORANGE;
        Cols[9] = Color.TEAL;

        // k is incremented before use, so colours start from index 1: ball 0 gets CYAN, ball 8
        // TEAL, ball 9 wraps to RED, and the pattern repeats every 10 balls.
        k = 0;
        for(i = 0; i < NumBalls; i++)
        {
            if(++k > 9)
                k = 0;
            Col[i] = Cols[k];
        }

        // Default row of 40 balls spaced 1.5 apart along x with velocity 1 on each axis;
        // DemoSelect overwrites the first NumBalls entries with the chosen preset.
        for(i = 0; i < NumBalls; i++)
        {
            Radius[i] = 0.5f;
            PosX[i] = (Radius[i]*i*3.0f) + 0.4f;
            PosY[i] = 0.6f;
            PosZ[i] = 0.f;

            Vx[i] = 1.0f;
            Vy[i] = 1.0f;
            Vz[i] = 1.0f;

            // Mass grows with the cube of the radius, that is with volume at uniform density;
            // RecoilVel2 only uses mass ratios and the reduced mass, so the scale does not matter.
            Mass[i] = Radius[i] * Radius[i] * Radius[i];
        }

        modelBatch = new ModelBatch();

        // DemoSelect must run after the arrays and modelBatch exist, since it writes into the
        // arrays and fills the instance lists.
        DemoSelect();

        TimeToCollision = CollisionTime();
    }

    public void dispose()
    {
        // Each instance has its own Model from DemoSelect, so disposing through every instance
        // frees all sphere meshes; clearing the lists afterwards leaves no instances pointing at
        // disposed models.
        for (ModelInstance instance : instancesHighRez) instance.model.dispose();
        for (ModelInstance instance : instancesLowRez) instance.model.dispose();
        instancesHighRez.clear();
        instancesLowRez.clear();
        modelBatch.dispose();
    }

    public void render(ShapeRenderer inShapeRenderer, PerspectiveCamera inCamera1, Environment inEnvironment)
    {
        // Physics advances every call even when the box is off screen; only the drawing is culled.
        updateWorld();
        if (isVisible(inCamera1, centre, boundingSphereRadius))
        {
            drawBalls(inShapeRenderer, inCamera1, inEnvironment);
        }
    }

    public void updateWorld()
    {
        // No event falls inside this frame, so a straight one-frame move is exact and the
        // countdown just drops by one.
        if(TimeToCollision >= 1.0f)
        {
            moveBalls();

            TimeToCollision -= 1.0f;
        }
        else
        {
            float totTimeInHere = 0.f;

            // Caps the events handled in one frame at 1000 so a chain of zero-length collision
            // times cannot loop forever; the first pass always runs because TimeToCollision is
            // below 1 here.
            int justInCase = 0;

            // collide. theres probably a better way of doing this loop
            while(TimeToCollision + totTimeInHere < 1.0f && justInCase < 1000)
            {
                justInCase++;

                // Each TimeToCollision is measured from the previous event, so this running sum is
                // how far into the frame the current event lies.
                totTimeInHere += TimeToCollision;

                for(int j = 0; j < NumBalls; j++)
                {
                    // All balls advance together to the event instant so their relative positions
                    // stay consistent for the collision response.
                    PosX[j] += Vx[j] * TimeToCollision;
                    PosY[j] += Vy[j] * TimeToCollision;
                    PosZ[j] += Vz[j] * TimeToCollision;
                }

                // CollisionTime leaves Whichball2 at 9999 for a wall hit, so ball indices must
                // stay below 9999.
                if (Whichball2 == 9999)
                {
                    CollisionEdge(Whichball1);
                }
                else
                {
                    CollisionBalls(Whichball1, Whichball2);
                }

                // Recompute from the post-collision state; the loop continues while the next event
                // still lands before the frame ends. Example: with 0.3 at entry, the balls move
                // 0.3 and collide, and if the new time is 2.0 the loop exits because 0.3 + 2.0 is
                // at least 1.
                TimeToCollision = CollisionTime();
            }

            // Move on through the rest of the frame after the last collision.
            float restOfFrame = 1.0f - totTimeInHere;
            for(int j = 0; j < NumBalls; j++)
            {
                PosX[j] += Vx[j] * restOfFrame;
                PosY[j] += Vy[j] * restOfFrame;
                PosZ[j] += Vz[j] * restOfFrame;
            }
            // Continuing the example, restOfFrame is 0.7, so the countdown becomes 2.0 - 0.7 =
            // 1.3, again counted from the next frame's start.
            TimeToCollision -= restOfFrame;
        }
    }

    private void moveBalls()
    {
        // Plain Euler step of one whole frame; it is only reached when no event occurs within it,
        // so no overlap check is needed.
        for (int i = 0; i < NumBalls; i++)
        {
            PosX[i] += Vx[i];
            PosY[i] += Vy[i];
            PosZ[i] += Vz[i];
        }
    }

    public void drawBalls(ShapeRenderer shapeRenderer, PerspectiveCamera camera1, Environment inEnvironment)
    {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        shapeRenderer.setProjectionMatrix(camera1.combined);
        // Draw outer cuboid
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(0.f, 0.3f, 0.3f, 0.5f);
        shapeRenderer.box(bottomLeft.x, bottomLeft.y, bottomLeft.z, WORLD_WIDTH, WORLD_HEIGHT, WORLD_DEPTH);
        shapeRenderer.end();

        // Squared distance avoids a square root; 2000 corresponds to about 44.7 units from the box
        // centre, beyond which the 10 by 10 spheres are drawn.
        Vector3 distanceToBall = new Vector3(camera1.position).sub(centre);
        float distSq = distanceToBall.len2();

        Array<ModelInstance> instances = instancesHighRez;
        if(distSq > 2000.0f) // Switch to low detail if far away.
        {
            instances = instancesLowRez;
        }

        //Update balls position
        for (int i = 0; i < NumBalls; i++) {
            // Instances are repositioned every frame from the simulation arrays; z is negated so a
            // larger PosZ sits deeper into the box, which extends from bottomLeft.z toward
            // negative z.
            instances.get(i).transform.setToTranslation(PosX[i] + bottomLeft.x,
                    PosY[i] +  bottomLeft.y,
                    -PosZ[i] +  bottomLeft.z);
        }

        // Draw balls.
        modelBatch.begin(camera1);
        modelBatch.render(instances, inEnvironment);
        modelBatch.end();
    }

    private void CollisionBalls(int i, int j)
    {
        // Passes copies of both balls' state; RecoilVel2 writes the new velocities straight back
        // into Vx, Vy and Vz at i and j.
        RecoilVel2(Mass[i], Mass[j],
                Vx[i], Vy[i], Vz[i],
                Vx[j], Vy[j], Vz[j],
                PosX[i], PosY[i], PosZ[i],
                PosX[j], PosY[j], PosZ[j],
                i, j);
    }

    private void CollisionEdge(int i)
    {
        // 9999 is what CollisionTime leaves in Whichball1 when no event beat its initial bound,
        // and in that case no ball is touched.
        if(i != 9999)
        {
            // Each axis is tested against both of its walls separately, so a ball touching an edge
            // or corner reverses two or three components in one event; negating a component gives
            // a perfectly elastic bounce.
            if (((PosX[i]  - Radius[i]) <= 0) || ((PosX[i] + Radius[i]) >= WORLD_WIDTH))
                Vx[i] = -Vx[i];

            if (((PosY[i] - Radius[i]) <= 0) || ((PosY[i] + Radius[i]) >= WORLD_HEIGHT))
                Vy[i] = -Vy[i];

            if (((PosZ[i] - Radius[i]) <= 0) || ((PosZ[i] + Radius[i]) >= WORLD_DEPTH))
                Vz[i] = -Vz[i];
        }
    }

    private float Distance(int ball1, int ball2)
    {
        float xd = PosX[ball1] - PosX[ball2];
        xd *= xd;
        float yd = PosY[ball1] - PosY[ball2];
        yd *= yd;
        float zd = PosZ[ball1] - PosZ[ball2];
        zd *= zd;
        float d = (float)Math.sqrt(xd + yd + zd);

        return d;
    }

    private void RecoilVel_OLD_DELETE_LATER(float M1, float M2,
                           float Vx1, float Vy1, float Vz1,
                           float Vx2, float Vy2, float Vz2,
                           float PosX1, float PosY1, float PosZ1,
                           float PosX2, float PosY2, float PosZ2,
                           int i, int j)

    {
        float StoreVx2 = Vx2;
        float StoreVy2 = Vy2;
        float StoreVz2 = Vz2;

        float relVx = Vx1 - Vx2;
        float relVy = Vy1 - Vy2;
        float relVz = Vz1 - Vz2;
        float zero = 0.0f;

        float Vmag = (float)Math.sqrt((relVx*relVx) + (relVy*relVy) + (relVz*relVz)); // untested

        // This bit is in 2 dimensions only
        // find normal and tangential unit vectors
        float V1ux = relVx / Vmag;
        float V1uy = relVy / Vmag;

        // unit vector-normal from circle 1 centre to circle 2 centre
        float Umag = (float)Math.sqrt(((PosX2-PosX1)*(PosX2-PosX1)) + ((PosY2-PosY1)*(PosY2-PosY1)) + ((PosZ2-PosZ1)*(PosZ2-PosZ1)));
        float Ux = (PosX2-PosX1) / Umag;  // these are actually unitvectors not just unitx ?!?!?!
        float Uy = (PosY2-PosY1) / Umag;

        // find components of velocity 1 along U (V1) and perpendicular to V1
        float CosTheta = (Ux*V1ux) + (Uy*V1uy);

        float V12 = Vmag * CosTheta;

        // subtract out component along the perp. U
        Vx1 = relVx - (V12*Ux);
        Vy1 = relVy - (V12*Uy);

        // add in recoil term
        float CV1 = (M1-M2)*V12/(M1+M2);
        float CV2 = (2*V12*M1)/(M1+M2);

        Vx1 = Vx1 + (Ux*CV1);
        Vy1 = Vy1 + (Uy*CV1);

// Vz... This probly isnt mathematically correct
        Vz1 = relVz;
        Vz2 = zero;

        //set V1f in the global axis
        Vx1 += StoreVx2;
        Vy1 += StoreVy2;
        Vz1 += StoreVz2;

        //work out V2f
        Vx2 = StoreVx2 + CV2*Ux;
        Vy2 = StoreVy2 + CV2*Uy;
        Vz2 += zero + StoreVz2;

        // and send these values back to the Vx etc values
        Vx[i] = Vx1;
        Vy[i] = Vy1;
        Vz[i] = Vz1;
        Vx[j] = Vx2;
        Vy[j] = Vy2;
        Vz[j] = Vz2;
    }

    /**
     * Resolves a contact as an impulse along the line of centres; velocity components across that
     * line are left unchanged, so any 3D contact angle is handled.
     */
    private void RecoilVel2(float M1, float M2,
                            float Vx1, float Vy1, float Vz1,
                            float Vx2, float Vy2, float Vz2,
                            float PosX1, float PosY1, float PosZ1,
                            float PosX2, float PosY2, float PosZ2,
                            int i, int j)
    {
// Alternative implementation.
        // Make vectors
        Vector3 ball1Pos = new Vector3(PosX1, PosY1, PosZ1);
        Vector3 ball2Pos = new Vector3(PosX2, PosY2, PosZ2);

        // Get the impact angle (always normalise unit vector)
        Vector3 normal = (new Vector3(ball1Pos).sub(ball2Pos)).nor();

        // Resolve the velocities along the impact angle
        Vector3 Va = new Vector3(Vx1, Vy1, Vz1);
        Vector3 Vb = new Vector3(Vx2, Vy2, Vz2);

        // Only continue if objects are moving towards one another
        Vector3 relVelocity = (new Vector3(Va)).sub(Vb);
        // A negative dot product means the gap along the normal is shrinking; a pair already
        // moving apart, as can happen after a slightly negative contact time, gets no impulse and
        // keeps its velocities.
        if(relVelocity.dot(normal) < 0)
        {
            // The impulse is -(1+e) times the reduced mass M1*M2/(M1+M2) times the approach speed
            // along the normal, applied equally and oppositely, so momentum is conserved. Example
            // with equal masses m: ball 1 moving +1 in x toward ball 2 at rest gives normal
            // (-1,0,0), dot -1 and impulse m, so Va becomes 0 and Vb becomes 1, and the balls swap
            // velocities.
            float e = 1.f; // Rebound factor
            // Calculate the rebound velocity along the impact angle
            float impulse = (new Vector3(Va).sub(Vb)).scl(-(1+e)).scl((M1*M2)/(M1+M2)).dot(normal);
            // Update rebound velocities.
            Va = Va.add((new Vector3(normal).scl(impulse/M1)));
            Vb = Vb.sub((new Vector3(normal).scl(impulse/M2)));

            // And send these values back to the Vx etc values
            Vx[i] = Va.x;
            Vy[i] = Va.y;
            Vz[i] = Va.z;
            Vx[j] = Vb.x;
            Vy[j] = Vb.y;
            Vz[j] = Vb.z;
        }
    }

    /**
     * Result of the last CollisionTime call: the ball in the earliest event and, for a ball-ball
     * event, the other ball; 9999 in Whichball2 marks a wall event.
     */
    int Whichball1;
    int Whichball2;

    /**
     * Returns the earliest event time in frames from now over every wall of every ball and every
     * pair, visiting each pair once through j > i, so the cost grows with the square of the ball
     * count.
     */
    private float CollisionTime()
    {
        // Initial bound; if nothing is sooner, both indices stay 9999 and this value is returned.
        float ShortestTime = 9999999.f; // large number
        Whichball1 = 9999;
        Whichball2 = 9999;

        //each ball
        for(int i = 0; i < NumBalls; i++)
        {

            // edges            (there should be some way to return a default state)
            float t;
            // Time to reach the wall the ball is heading toward on this axis, with the radius
            // subtracted so contact happens at the surface. Example: Eg 2's last ball at x 2.55
            // with radius 0.5 and Vx 0.005 gives (8 - 2.55 - 0.5) / 0.005 = 990 frames. A zero
            // velocity with the ball inside the box divides a positive number by zero, giving
            // infinity, so that axis never wins.
            if(Vx[i] >= 0.0f)
                t = (WORLD_WIDTH - PosX[i] - Radius[i]) / Vx[i];
            else
                t = (PosX[i] - Radius[i]) / (-Vx[i]);

            if(t < ShortestTime)
            {
                ShortestTime = t;
                Whichball1 = i;
                Whichball2 = 9999;
            }
            if(Vy[i] >= 0.0f)
                t = (WORLD_HEIGHT - PosY[i] - Radius[i]) / Vy[i];
            else
                t = (PosY[i] - Radius[i]) / (-Vy[i]);

            if(t < ShortestTime) {
                ShortestTime = t;
                Whichball1 = i;
                Whichball2 = 9999;
            }

            if(Vz[i] >= 0.0f)
                t = (WORLD_DEPTH - PosZ[i] - Radius[i]) / Vz[i];
            else
                t = (PosZ[i] - Radius[i]) / (-Vz[i]);

            if(t < ShortestTime) {
                ShortestTime = t;
                Whichball1 = i;
                Whichball2 = 9999;
            }

            //seach other balls
            for(int j = i+1; j < NumBalls; j++)
            {
                // find the earlier of the two times where the
                // distance between the centres of the balls is
                // equal to the addition of the radii
                double d = Radius[i] + Radius[j] - 0.00001f;
                double VelocityX = Vx[i]-Vx[j];
                double VelocityY = Vy[i]-Vy[j];
                double VelocityZ = Vz[i]-Vz[j];
                double DistX = PosX[i]-PosX[j];
                double DistY = PosY[i]-PosY[j];
                double DistZ = PosZ[i]-PosZ[j];

                // Solving |Dist + Velocity t| = d gives a t^2 + b t + c = 0, and the minus root is
                // the first time the centres come within d; d is shrunk by 0.00001 so contact
                // registers just inside touching distance.
                double a = (VelocityX*VelocityX) + (VelocityY*VelocityY) + (VelocityZ*VelocityZ);
                double b = 2.0 * ((DistX*VelocityX) + (DistY*VelocityY) + (DistZ*VelocityZ));
                double c = (DistX*DistX) + (DistY*DistY) + (DistZ*DistZ) - (d*d);
                // A negative discriminant means the balls miss and yields NaN, and equal
                // velocities make a zero, giving an infinite or NaN time; these fail the test
                // below, so such pairs are skipped. Example: in Eg 3, balls 3 and 4 start 1.1
                // apart with radii 0.4 and 0.7 and a closing speed of 0.005, so they reach d after
                // about 0.00001 / 0.005 = 0.002 frames.
                t = (float)((-b - Math.sqrt((b*b) - (4.0*a*c))) / (2.0*a));

                // Times down to -0.001 are accepted to absorb rounding around a contact, while an
                // exact 0 and earlier contacts of pairs already past each other are rejected.
                if (t < ShortestTime && t>-0.001 && t!=0.f)
                {
                    ShortestTime = t;
                    Whichball1 = i;
                    Whichball2 = j;
                }
            }
        }
        return ShortestTime;
    }

    private void DemoSelect()
    {
        if(Eg > 3 || Eg < 1)
            Eg = 1;

        // One green material shared by every sphere model.
        Material mat = new Material(ColorAttribute.createDiffuse(Color.GREEN),
                FloatAttribute.createShininess(0.4f),
                ColorAttribute.createAmbient(Color.YELLOW),
                ColorAttribute.createReflection(Color.YELLOW));

        ModelBuilder modelBuilder = new ModelBuilder();
        Model testmodel;
        ModelInstance testinstance;

        if(Eg == 1)
        {
            // Each preset sets NumBalls first and then copies its tables over the first NumBalls
            // slots; entries beyond that keep the constructor's defaults and are ignored by every
            // loop.
            NumBalls = 7;
            float tPosX[] = { 3.5f,    2.4f,    0.8f,        3.0f,        1.0f,        2.0f,        3.0f };
            float tPosY[] = { 0.85f,    0.8f,    3.2f,        2.0f,        1.0f,        2.0f,        3.0f };
            float tPosZ[] = { 1.f,      2.f,    1.0f,           3.0f,        1.0f,        2.0f,        3.0f };
            // Speeds are units per frame, so 0.01 crosses the 8-unit width in 800 frames.
            float tVx[]   = { 0.01f,    0.01f,    0.005f,        0.01f,        0.f,        0.f,        0.f };
            float tVy[]   = { 0.f,        0.005f,    0.005f,        0.f,        0.01f,        0.f,        0.f };
            float tVz[]   = { 0.001f,    -0.001f,    0.001f,        0.001f,        0.f,        0.f,        0.f };
            float tRadius[] = { 0.2f,    0.4f,    0.7f,        0.5f,        0.1f,        0.6f,        0.05f };

            for(int i = 0; i < NumBalls; i++)
            {
                PosX[i] = tPosX[i];
                PosY[i] = tPosY[i];
                PosZ[i] = tPosZ[i];
                Vx[i] = tVx[i];
                Vy[i] = tVy[i];
                Vz[i] = tVz[i];
                Radius[i] = tRadius[i];
            }
        }



        if(Eg == 2)
        {
            NumBalls = 4;
            float tPosX[] = { 1.0f,    1.25f,    1.75f,        2.55f};
            float tPosY[] = { 2.5f,    2.5f,    2.5f,        2.5f};
            float tPosZ[] = { 2.5f,    2.5f,    2.5f,        2.5f };
            float tVx[]   = { 0.005f,    0.005f,    0.005f,        0.005f};
            float tVy[]   = { 0.f,        0.f,    0.f,        0.f};
            float tVz[]   = { 0.0f,    0.0f,    0.0f,        0.0f};
            float tRadius[] = { 0.05f,    0.2f,    0.3f,        0.5f};

            for(int i = 0; i < NumBalls; i++)
            {
                PosX[i] = tPosX[i];
                PosY[i] = tPosY[i];
                PosZ[i] = tPosZ[i];
                Vx[i] = tVx[i];
                Vy[i] = tVy[i];
                Vz[i] = tVz[i];
                Radius[i] = tRadius[i];
            }
        }

        if(Eg == 3)
        {
            NumBalls = 5;
            float tPosX[] = {1.0f,    1.25f,    1.55f,        2.05f,        3.15f};
            float tPosY[] = {2.5f,    2.5f,    2.5f,        2.5f,        2.5f};
            float tPosZ[] = {2.5f,    2.5f,    2.5f,        2.5f,        2.5f};
            float tVx[]   = {0.0f,    0.0f,    0.0f,        0.005f,        0.f};
            float tVy[]   = {0.0f,    0.0f,    0.0f,        0.0f,        0.f};
            float tVz[]   = {0.0f,    0.0f,    0.0f,        0.0f,        0.0f};
            float tRadius[] = {0.05f,    0.2f,    0.1f,        0.4f,        0.7f};

            for(int i = 0; i < NumBalls; i++)
            {
                PosX[i] = tPosX[i];
                PosY[i] = tPosY[i];
                PosZ[i] = tPosZ[i];
                Vx[i] = tVx[i];
                Vy[i] = tVy[i];
                Vz[i] = tVz[i];
                Radius[i] = tRadius[i];
            }
        }



        for(int i = 0; i < NumBalls; i++)
        {
            // High and low detail sphere models for each ball
            testmodel = modelBuilder.createSphere(Radius[i]*2, Radius[i]*2, Radius[i]*2, 30, 30, mat, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
            testinstance = new ModelInstance(testmodel);
            testinstance.transform.setToTranslation(PosX[i]+bottomLeft.x, PosY[i]+bottomLeft.y, PosZ[i]+bottomLeft.z);
            // Adding in ball order keeps instance i matched with ball i; the lists are appended
            // to, never cleared here, so this pairing relies on DemoSelect running only once per
            // object.
            instancesHighRez.add(testinstance);

            testmodel = modelBuilder.createSphere(Radius[i]*2, Radius[i]*2, Radius[i]*2, 10, 10, mat, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
            testinstance = new ModelInstance(testmodel);
            testinstance.transform.setToTranslation(PosX[i]+bottomLeft.x, PosY[i]+bottomLeft.y, PosZ[i]+bottomLeft.z);
            instancesLowRez.add(testinstance);
        }

        for(int i = 0; i < NumBalls; i++)
        {
            // Masses are recomputed because the preset replaced the radii that the constructor
            // used.
            Mass[i] = Radius[i] * Radius[i] * Radius[i];
        }

        // The countdown must reflect the preset's positions and velocities before the first
        // updateWorld call.
        TimeToCollision = CollisionTime();
    }

    // Sphere culling is cheaper than AABB culling.
    protected boolean isVisible(final PerspectiveCamera inCamera, final Vector3 inPosition, final float inRadius) {
        // Tests the sphere of radius inRadius around inPosition against the camera's current
        // frustum planes.
        return (inCamera.frustum.sphereInFrustum(inPosition, inRadius));
    }
}
