package com.app.sensor.core.processing;

import java.util.Arrays;

public class FftSmoother implements FrameSink
{
    private final double     threshold;
    private       FrameSink  next;

    private final org.apache.commons.a.e.b_2 transformer;

    /**
     *
     * @param threshold what fraction of the energy should be retained in the transformed signal [0, 1]
     */
    public FftSmoother( double threshold, FrameSink next )
    {
        this.threshold = threshold;
        this.next = next;

        this.transformer = new org.apache.commons.a.e.b_2( org.apache.commons.a.e.a_2.STANDARD );
    }

    private static double sumSquares( org.apache.commons.a.b.a_2[] v, int start )
    {
        return sumSquares( v, start, v.length - 1 );
    }

    private static double sumSquares( org.apache.commons.a.b.a_2[] v, int start, int end )
    {
        double sum = 0;
        if ( v == null || v.length < 1 )
        {
            return sum;
        }

        for ( int i = start; i <= end; i++ )
        {
            sum += Math.pow(v[i].a(), 2);
        }

        return sum;
    }

    private static int nextPowerOfTwo( int length )
    {
        int power = 1;
        while ( power < length )
        {
            power = power * 2;
        }

        return power;
    }

    private double[] smooth( double[] input )
    {
        double[] paddedInput = input;
        int length = input.length;
        int nextPow = nextPowerOfTwo( length );
        if ( nextPow > length )
        {
            paddedInput = Arrays.copyOf( input, nextPow );
        }

        org.apache.commons.a.b.a_2[] completeTransform = transformer.a( paddedInput, org.apache.commons.a.e.c.FORWARD );
        org.apache.commons.a.b.a_2[] transform = Arrays.copyOf( completeTransform, completeTransform.length / 2 + 1 );
        double total = sumSquares( transform, 1 );
        for ( int fIndex = 0; fIndex < transform.length; fIndex++ )
        {
            if ( fIndex != 0 && sumSquares( transform, 1, fIndex - 1 ) >= threshold * total )
            {
                // zero out high-frequency part
                if ( fIndex < transform.length - 1 )
                    for ( int i = fIndex + 1; i < transform.length; i++ )
                    {
                        transform[i] = org.apache.commons.a.b.a_2.e;
                    }

                break;
            }
        }

        org.apache.commons.a.b.a_2[] mirrored = new org.apache.commons.a.b.a_2[(transform.length - 1) * 2];
        mirrored[0] = transform[0];
        mirrored[mirrored.length / 2] = transform[mirrored.length/ 2];
        for ( int i = 1; i < mirrored.length / 2; i++ )
        {
            mirrored[i] = transform[i];
            mirrored[mirrored.length - i] = transform[i].b();
        }

        org.apache.commons.a.b.a_2[] inverse = transformer.a( mirrored, org.apache.commons.a.e.c.INVERSE );

        double[] res = new double[length];
        for ( int i = 0; i < length; i++ )
        {
            res[i] = inverse[i].d();
        }

        return res;
    }

    @Override
    public void process( Frame f )
    {
        for ( int axis = 0; axis < 3; axis++ )
        {
            double[] smoothed = smooth( f.getValues()[axis] );
            System.arraycopy( smoothed, 0, f.getValues()[axis], 0, f.getValues()[axis].length );
        }

        next.process( f );
    }
}
