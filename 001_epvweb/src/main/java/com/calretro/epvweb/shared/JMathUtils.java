package com.calretro.epvweb.shared;

//----------------------------------------------------------------------------------------

public class JMathUtils
{
//--------------------------------------------------------------------------------------------------------
//Returns an intersection point of a ray and a plane in 3D space
//--------------------------------------------------------------------------------------------------------
public static Vector3f IntersectRayWithPlane3D( Vector3f planeNormal,       // plane normal vector, assuming nrm(normal)
                                                Vector3f planePoint,        // plane center point
												                        Vector3f rayPoint,          // any point along the ray
                                                Vector3f rayDirection    ) // direction of the ray
{
// we project ray points onto normal of the plane
Vector3f rp1 = rayPoint.sub( planePoint );
// z1 and z2 are the plane-side offsets of rayPoint and rayPoint+rayDirection. The normal's length
// cancels in the ratio below.
Vector3f rp2 = rayPoint.add( rayDirection ).sub( planePoint );
float z1 = planeNormal.dot( rp1 );
float z2 = planeNormal.dot( rp2 );
// Linear interpolation to where the offset is zero. E.g. z1=2, z2=1 gives factor 2, so the result
// is rayPoint + 2*rayDirection. A ray parallel to the plane makes z2-z1 zero.
float factor = - z1/(z2-z1);
return rayPoint.add( rayDirection.mul( factor ) );
}

//-----------------------------------------------------------------------------------------
// Returns an intersection line Vector3f* iPD of two planes in 3D space
// uses a trick of shooting a ray towards the target plane so easily over shoots some cornes cases;
//
//--------------------------------------------------------------------------------------------------------
static public boolean IntersectPlanesFaster( Vector3f[] iPD  ,          // values returned here: line center and line direction
						                                 Matrix4x4f plane1Frame ,  // plane1Frame.r1(),plane1Frame.r2() are the plane1Frame plane vectors
						                                 Vector3f plane1Center  ,  // plane1Frame plane center point
						                                 Matrix4x4f plane2Frame ,  // plane2Frame.r1(),plane2Frame.r2() are the plane2Frame plane vectors
						                                 Vector3f plane2Center  )  // plane2Frame plane center point
{
  // Takes the third frame rows as normals, so the first two rows must be orthonormal axes.
  Vector3f n1 = plane1Frame.r3();
  Vector3f n2 = plane2Frame.r3();

  // |dot| > 0.999 means under about 2.6 degrees apart; the caller gets false and iPD is left
  // untouched.
  if ( Math.abs( n1.dot( n2 )) > 0.999f  ) return false; // near parallel planes don't intersect so lets detect them

  // Not normalized; its length is the sine of the angle between the planes.
  Vector3f e = n1.crs( n2 );    // find direction of the u intersection line #1
  iPD[1] = e;                            // will return this line

// we will find only one point on the intersection line.
// e1 is a ray direction lying on plane1 that is shot towards plane2
  Vector3f e1;
  // The plane1 axis with the larger component along n2 is the least parallel to plane2, which
  // keeps the ray-plane division well conditioned.
  if ( Math.abs( n2.dot( plane1Frame.r1() )) > Math.abs( n2.dot( plane1Frame.r2() ))) e1 = plane1Frame.r1();
  else e1 = plane1Frame.r2();

  // The ray starts at plane1Center and runs along a plane1 axis, so the hit point lies on both
  // planes, which puts it on their line. iPD needs at least two slots.
  iPD[0] = IntersectRayWithPlane3D( n2, plane2Center, plane1Center, e1 );

  return true;
}
//--------------------------------------------------------------------------------------------------------
//Returns false if planes don't intersect, e.g. they are parallel

//--------------------------------------------------------------------------------------------------------
static public boolean IntersectPlanes( Vector3f[] iPD  ,          // values returned here: line center and line direction
						                       Matrix4x4f plane1Frame ,  // plane1Frame.r1(),plane1Frame.r2() are the plane1Frame plane vectors
						                       Vector3f plane1Center  ,  // plane1Frame plane center point
						                       Matrix4x4f plane2Frame ,  // plane2Frame.r1(),plane2Frame.r2() are the plane2Frame plane vectors
						                       Vector3f plane2Center  )  // plane2Frame plane center point
{
 // find normals to the planes
 Vector3f n1 = plane1Frame.r1().crs(plane1Frame.r2());
 Vector3f n2 = plane2Frame.r1().crs(plane2Frame.r2());
 // Normalized here, so the 0.999 test below is a true cosine.
 n1.nrm(); n2.nrm();
  if ( Math.abs( n1.dot( n2 )) > 0.999f  ) return false; // near parallel planes don't intersect so lets detect them

  Vector3f e = n1.crs(n2);    // find direction of the u intersection line #1
  iPD[1] = e;                         // will return this line

// we will now find only one point on the intersection line.
// e1 is a ray direction lying on plane1 that is shot towards plane2
  Vector3f e1;
  // Unlike the faster variant, r1 is kept whenever its component along n2 exceeds 0.001, even when
  // r2 is closer to perpendicular.
  if ( Math.abs( n2.dot( plane1Frame.r1() )) > 0.001f ) e1 = plane1Frame.r1();
  else e1 = plane1Frame.r2();

  iPD[0] = IntersectRayWithPlane3D( n2, plane2Center, plane1Center, e1 );

  return true;
}
//--------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------
//Clips the line with windows xmin,xmax,ymin,ymax and gives new coordinates
//Liang-Barsky line clipping
static public void ClipLine2D( float[] p, float wxmin  , float wymin , float wxmax  , float wymax )
{
// p holds {x1,y1,x2,y2} and is overwritten in place with the clipped segment.
float x1 = p[0];
float y1 = p[1];
float x2 = p[2];
float y2 = p[3];
/* Initialize. */
float u1 = 0.0f;
float u2 = 1.0f;
float p1 = -(x2 - x1);
float q1 = x1 - wxmin;
float p2 = x2 - x1;
float q2 = wxmax - x1;
float p3 = -(y2 - y1);
float q3 = y1 - wymin;
float p4 = y2 - y1;
float q4 = wymax - y1;
// line parallel to a boundary and lying outside of it
if ((p1 == 0.0 && q1 < 0.0) || (p2 == 0.0 && q2 < 0.0) ||  (p3 == 0.0 && q3 < 0.0) || (p4 == 0.0 && q4 < 0.0) )
       {
        // Fully outside the window: all four coordinates become zero.
        p[0] = p[1] = 0.0f;
        p[2] = p[3] = 0.0f;
       }
else
{
      if (p1 != 0.0)
       {
         // Edges with negative p are where the segment enters, raising u1; positive p is where it
         // leaves, lowering u2. E.g. (-5,0)-(5,0) against x in 0..10 gives u1=0.5 and keeps u2=1,
         // so the result is (0,0)-(5,0).
         float r1 = q1/p1;         // intersection parameter for the left boundary
         if (p1 < 0.0f) u1 = Math.max(r1, u1);
         else u2 = Math.min(r1, u2);
       }
      if (p2 != 0.0)
       {
         float r2 = q2/p2;         // -- || --  for the right boundary
         if (p2 < 0.0f) u1 = Math.max(r2, u1);
         else u2 = Math.min(r2, u2);
       }
      if (p3 != 0.0)
       {
         float r3 = q3/p3;
         if (p3 < 0.0f) u1 = Math.max(r3, u1);
         else u2 = Math.min(r3, u2);
       }
      if (p4 != 0.0)
       {
         float r4 = q4/p4;
         if (p4 < 0.0f) u1 = Math.max(r4, u1);
         else u2 = Math.min(r4, u2);
       }

      // Entry after exit means the segment misses the window.
      if (u1 > u2)
       {
        p[0] = p[1] = 0.0f;
        p[2] = p[3] = 0.0f;
       }
        else
       {
        float x3 = (x1 + u1 * (x2 - x1));
        float y3 = (y1 + u1 * (y2 - y1));
        float x4 = (x1 + u2 * (x2 - x1));
        float y4 = (y1 + u2 * (y2 - y1));

        p[0] = x3; p[1] = y3;
        p[2] = x4; p[3] = y4;
       }
} // else
} // void ClipLine2D()

  static float M_PI =  3.1415926535f;

  /**
   * Returns the signed shorter arc from rhs to lhs in radians, at most pi in size. E.g. lhs=0.1,
   * rhs=6.2 gives +0.183 across the 2*pi wrap.
   */
  public static float AngleDiff( float   lhs, float  rhs )
 {
    while ( lhs > M_PI*2 ) lhs -= M_PI*2;
    while ( lhs < 0 ) lhs += M_PI*2;
    while ( rhs > M_PI*2 ) rhs -= M_PI*2;
    while ( rhs < 0 ) rhs += M_PI*2;
    float   delta = Math.min(Math.max(lhs,rhs)-Math.min(lhs,rhs),M_PI*2+Math.min(lhs,rhs)-Math.max(lhs,rhs));
    // Positive when rhs plus delta reaches lhs, directly or through the wrap, within 0.0001.
    if ( Math.abs(rhs+delta-lhs) < 0.0001f) return delta;
    if ( Math.abs(rhs+delta-M_PI*2-lhs) < 0.0001f) return delta;
    return -delta;
  }

}
