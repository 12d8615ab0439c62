/*
 * Scales an achieved/total ratio by weight, and gives the full weight once the ratio reaches a
 * threshold that depends on the weight.
 */
package com.veltario.phrasalverbs.examples;

public class ScoreScaler {

    public static float scaleScore(int weight, int total, int achieved){
        if(achieved==0){
            return achieved;
        }else {
            // Weight 4 with 8 of 10 gives 0.8 × 4 = 3.2; weight 6 with 8 of 10 reaches 0.75 and
            // gives 6.
            if(weight<5 &&  ((float)achieved/total)<0.85 ) {
                return ((float)achieved / total) *weight;
            }else if (((float)achieved/total)<0.75){
                return ((float)achieved/ total) *weight;
            }else{
                return weight;
            }
        }
    }

}
