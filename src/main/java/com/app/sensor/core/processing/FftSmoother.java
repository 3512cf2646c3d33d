/*
 * Low-pass filters three axes of a frame in the frequency domain, keeping the lowest non-zero
 * frequencies that hold a set share of the energy. process overwrites each axis array in place
 * with smooth's output, then passes the same frame to the next sink.
 */
package com.app.sensor.core.processing;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FftSmoother implements FrameSink
{
    private final double     threshold;
    private       FrameSink  next;

    private final FastFourierTransformer transformer;

    /**
     *
     * @param threshold what fraction of the energy should be retained in the transformed signal [0, 1]
     */
    public FftSmoother( double threshold, FrameSink next )
    {
        this.threshold = threshold;
        this.next = next;

        this.transformer = new FastFourierTransformer( DftNormalization.STANDARD );
    }

    private static double sumSquares( Complex[] v, int start )
    {
        return sumSquares( v, start, v.length - 1 );
    }

    private static double sumSquares( Complex[] v, int start, int end )
    {
        double sum = 0;
        if ( v == null || v.length < 1 )
        {
            return sum;
        }

        for ( int i = start; i <= end; i++ )
        {
            sum += Math.pow(v[i].abs(), 2);
        }

        return sum;
    }

    /**
     * Smallest power of two not below length: 5 gives 8 and 8 stays 8. The Apache FFT needs a
     * power-of-two size.
     */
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

        Complex[] completeTransform = transformer.transform( paddedInput, TransformType.FORWARD );
        // A real input's spectrum is conjugate-symmetric, so only bins 0 through n/2 are kept; for
        // 8 samples that is 5 bins.
        Complex[] transform = Arrays.copyOf( completeTransform, completeTransform.length / 2 + 1 );
        // The total leaves out bin 0, so the constant offset never counts toward the threshold and
        // is never zeroed.
        double total = sumSquares( transform, 1 );
        for ( int fIndex = 0; fIndex < transform.length; fIndex++ )
        {
            // Stops at the first bin whose lower non-zero bins already hold the threshold share;
            // that bin is kept and every bin above it is zeroed. With zero total energy this
            // happens at bin 1.
            if ( fIndex != 0 && sumSquares( transform, 1, fIndex - 1 ) >= threshold * total )
            {
                // zero out high-frequency part
                if ( fIndex < transform.length - 1 )
                    for ( int i = fIndex + 1; i < transform.length; i++ )
                    {
                        transform[i] = Complex.ZERO;
                    }

                break;
            }
        }

        // Rebuilds the full spectrum with bin 0 and the middle bin once and the other bins
        // mirrored as conjugates, so the inverse is real.
        Complex[] mirrored = new Complex[(transform.length - 1) * 2];
        mirrored[0] = transform[0];
        mirrored[mirrored.length / 2] = transform[mirrored.length/ 2];
        for ( int i = 1; i < mirrored.length / 2; i++ )
        {
            mirrored[i] = transform[i];
            mirrored[mirrored.length - i] = transform[i].conjugate();
        }

        Complex[] inverse = transformer.transform( mirrored, TransformType.INVERSE );

        // Samples added by padding are dropped, so the output has the input's length.
        double[] res = new double[length];
        for ( int i = 0; i < length; i++ )
        {
            res[i] = inverse[i].getReal();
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
