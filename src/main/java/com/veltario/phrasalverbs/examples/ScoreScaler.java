package com.veltario.phrasalverbs.examples;

public class ScoreScaler {

    /**
     * Gives the fraction right times weight, or the full weight once the fraction reaches 0.85
     * (weight under 5) or 0.75 (otherwise). For example, 7 of 10 at weight 4 gives 2.8.
     */
    public static float scaleScore(int weight, int allQ, int rightAns){
        if(rightAns==0){
            return rightAns;
        }else {
            if(weight<5 &&  ((float)rightAns/allQ)<0.85 ) {
                return ((float)rightAns / allQ) *weight;
            }else if (((float)rightAns/allQ)<0.75){
                return ((float)rightAns/ allQ) *weight;
            }else{
                return weight;
            }
        }
    }

}
