/*
 * Describes a source of a magic resource and the transactional planning around it. transactionView
 * wraps a port so each Access fetched under a ResourceTransaction is keyed by family, identity and
 * variant. By default each Access is planned as a Planned copy that moves only a working amount.
 * Planned enlists a snapshot check and rollback with the transaction, and records each move to be
 * replayed on the real source, which must then match the plan.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import javax.annotation.Nullable;

public interface MagicPort {
    MagicFamily family();

    boolean input();

    @Nullable Access access(String variant);

    default MagicPort transactionView(ResourceTransaction transaction) {
        MagicPort source=this;
        return new MagicPort() {
            @Override public MagicFamily family() { return source.family(); }

            @Override public boolean input() { return source.input(); }

            @Override public Access access(String variant) {
                Access access=source.access(variant);
                // prepare runs on every non-null lookup; the plan itself comes only from the
                // supplier passed to transaction.shared under that Key.
                if(access!=null) access.prepare(transaction);
                return access==null?null:transaction.shared(new Key(source.family(),access.identity(),variant),() -> access.plan(transaction));
            }
        };
    }

    record Key(MagicFamily family,Object identity,String variant) {}

    interface Access {
        default void prepare(ResourceTransaction transaction) {}

        default Access plan(ResourceTransaction transaction) { return new Planned(this,transaction); }

        Object identity();

        double amount();

        double minimum();

        double maximum();

        default double volume() { return 0.0; }

        double move(double delta,boolean simulate);

        default boolean valid() { return true; }

        default double parallelQuantum(double lowerBalance,double upperBalance) { return Double.NaN; }

        default boolean linearParallelPlanning() { return false; }

        default Object snapshot() { return amount(); }

        default boolean unchanged(Object snapshot) { return valid()&&Double.compare(amount(),(double)snapshot)==0; }

        /**
         * Moves by the gap back to the snapshot: from 70 toward a snapshot of 100, that is a move
         * of 30. It throws unless the applied move equals that gap.
         */
        default void restore(Object snapshot) { double delta=(double)snapshot-amount(); if(!same(move(delta,false),delta)) throw new IllegalStateException("Magic resource rollback refused"); }
    }

    /**
     * Exact equality first; otherwise zero or non-finite values never match, and the rest match
     * within 8 ulps of the larger magnitude.
     */
    static boolean same(double left,double right) {
        if(left==right) return true;
        if(left==0||right==0||!Double.isFinite(left)||!Double.isFinite(right)) return false;
        return Math.abs(left-right)<=8*Math.max(Math.ulp(left),Math.ulp(right));
    }

    static boolean movementMatches(double applied,double requested) {
        // A zero request needs exactly zero applied. Otherwise the applied amount must be
        // non-zero, finite, and within the larger of a relative 1e-9 or 8 ulps of the request.
        return requested==0.0?applied==0.0:applied!=0.0&&Double.isFinite(applied)&&Math.abs(applied-requested)<=Math.max(Math.abs(requested)*1e-9,8*Math.ulp(requested));
    }

    final class Planned implements Access {
        private final Access source;
        private final ResourceTransaction transaction;
        private double working;

        Planned(Access source,ResourceTransaction transaction) {
            this.source=source;this.transaction=transaction;this.working=source.amount();
            // The snapshot is taken when the plan is made, so the transaction can test the source
            // against it and restore it.
            Object snapshot=source.snapshot();transaction.enlist(() -> source.unchanged(snapshot),() -> source.restore(snapshot));
        }

        @Override public Object identity() { return source.identity(); }

        @Override public double amount() { return working; }

        @Override public double minimum() { return source.minimum(); }

        @Override public double maximum() { return source.maximum(); }

        @Override public double volume() { return source.volume(); }

        @Override public boolean valid() { return source.valid(); }

        @Override public double move(double delta,boolean simulate) {
            if(!Double.isFinite(delta)||!valid()) return 0.0;
            // Clamps the move to the room left between working and the limits: with working 80 and
            // maximum 100, a delta of 50 moves 20; with minimum 0, a delta of -100 moves -80.
            double moved=delta>=0?Math.max(0,Math.min(delta,maximum()-working)):-Math.max(0,Math.min(-delta,working-minimum()));
            // Rejects moves lost to rounding; adding 1 to a working amount of 1e20 leaves it
            // unchanged, so 0.0 is returned instead.
            if(moved!=0&&!movementMatches(working+moved-working,moved)) return 0.0;
            if(simulate||moved==0) return moved;
            // The recorded check moves the real source only if it still holds the amount seen
            // before this move. It then fails if the source applies a different amount or ends
            // anywhere but expected plus moved.
            double expected=working;working+=moved;
            // applied to the real source when the transaction commits
            transaction.record(() -> source.valid()&&same(source.amount(),expected)&&same(source.move(moved,false),moved)&&same(source.amount(),expected+moved)&&movementMatches(source.amount()-expected,moved));
            return moved;
        }
    }
}
