/*
 * ResourceTransaction buffers changes to item, fluid and energy handlers in per-source working
 * copies. Each executed mutation on a view is recorded as a replay step against the real source.
 * Commit first checks that every enlisted source still matches the state captured when its view
 * was created, then replays the steps in record order. If a step reports failure or throws, every
 * enlisted restore action runs in reverse order. A source gets a working view only when it has a
 * recognised exact type, or implements both the matching Candidate interface and
 * SnapshotParticipant; otherwise its view accepts and yields nothing.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.energy.EnergyAccess;
import com.brinetec.modularmachinery.energy.LongEnergyAccess;
import com.brinetec.modularmachinery.energy.LongEnergyStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;

public final class ResourceTransaction {
    /**
     * A source implementing this supplies its own view object instead of being wrapped, and
     * opaque() asks for it once per source and caches it.
     */
    public interface OpaquePort {
        Object transactionView(ResourceTransaction transaction);
    }

    public interface CandidateItems {
        /**
         * Callers clamp the returned limit to between zero and the requested count, so returning
         * more than asked never widens a transfer; existing and candidate are passed as copies.
         */
        int candidateInsertLimit(int slot,ItemStack existing,ItemStack candidate); int candidateExtractLimit(int slot,ItemStack existing,int requested);
    }
    /** Limits are checked against copies of every working tank's contents. */
    public interface CandidateFluids {
        /**
         * Callers clamp the result to between zero and the candidate's amount; neither limit is
         * consulted while a blocker is registered for the source.
         */
        int candidateFillLimit(List<FluidStack> candidateContents,FluidStack candidate);
        int candidateDrainLimit(List<FluidStack> candidateContents,FluidStack candidate);
    }
    /**
     * The snapshot is taken when the view is created, transactionUnchanged is checked before any
     * replay, and transactionRestore is used only by rollback.
     */
    public interface SnapshotParticipant { Object transactionSnapshot();boolean transactionUnchanged(Object snapshot);void transactionRestore(Object snapshot); }
    /**
     * The stored value given is the view's working level, not the source's, and callers clamp the
     * result against the request and the available room or energy.
     */
    public interface CandidateEnergy { long candidateReceiveLimit(long stored,long requested); long candidateExtractLimit(long stored,long requested); }

    /**
     * Its limits add no caps of their own: inserts may take whatever m_41613_ gives for the
     * candidate and extracts the requested amount, leaving slot rules to ItemStackHandler.
     */
    public static class NativeItems extends ItemStackHandler implements CandidateItems, SnapshotParticipant {
        public NativeItems(int slots) { super(slots); }
        @Override public int candidateInsertLimit(int s, ItemStack ex, ItemStack c) { return c.m_41613_(); }
        @Override public int candidateExtractLimit(int s, ItemStack ex, int r) { return r; }
        @Override public Object transactionSnapshot() { return this.serializeNBT().m_6426_(); }
        @Override public boolean transactionUnchanged(Object snapshot) { return this.serializeNBT().equals(snapshot); }
        @Override public void transactionRestore(Object snapshot) { this.deserializeNBT(((CompoundTag) snapshot).m_6426_()); }
    }

    /** FluidTank that accepts any candidate amount and snapshots its fluid for rollback. */
    public static class NativeTank extends FluidTank implements CandidateFluids, SnapshotParticipant {
        public NativeTank(int capacity) { super(capacity); }
        @Override public int candidateFillLimit(List<FluidStack> c, FluidStack s) { return s.getAmount(); }
        @Override public int candidateDrainLimit(List<FluidStack> c, FluidStack s) { return s.getAmount(); }
        /**
         * Snapshot and restore both copy the fluid, so later fills cannot alter the snapshot and
         * it stays usable after a restore.
         */
        @Override public Object transactionSnapshot() { return this.fluid.copy(); }
        @Override public boolean transactionUnchanged(Object snapshot) { return this.fluid.isFluidStackIdentical((FluidStack)snapshot); }
        @Override public void transactionRestore(Object snapshot) { this.setFluid(((FluidStack)snapshot).copy()); }
    }

    /**
     * Keys are compared by equals, and the factory runs only on a key's first use in this
     * transaction; reusing a key with another type fails with a ClassCastException in the caller.
     */
    private final Map<Object, Object> shared = new HashMap<>();
    @SuppressWarnings("unchecked")
    public <T> T shared(Object key, Supplier<T> factory) {
        return (T) this.shared.computeIfAbsent(key, k -> factory.get());
    }

    /**
     * Views and blockers are keyed by identity, so two equal but distinct handlers get separate
     * working copies.
     */
    private final IdentityHashMap<Object,Object> views=new IdentityHashMap<>();
    private final IdentityHashMap<IFluidHandler,BooleanSupplier> fluidBlockers=new IdentityHashMap<>();
    private final List<BooleanSupplier> validations=new ArrayList<>();
    private final List<BooleanSupplier> operations=new ArrayList<>();
    private final List<Runnable> restores=new ArrayList<>();
    /**
     * Commit runs every validation before touching any source; if one fails it returns false with
     * no replay and no rollback. Steps then replay in record order, and the first false stops
     * replay and rolls back. A thrown step also rolls back, with any rollback failure attached as
     * suppressed before the original is rethrown. Rollback runs every restore, newest first, even
     * after one throws, then rethrows the first failure. For example, if views A, B and C were
     * enlisted and a step on B fails, the restores run for C, B, then A.
     */
    public void enlist(BooleanSupplier unchanged,Runnable restore){validations.add(unchanged);restores.add(restore);} public void record(BooleanSupplier operation){operations.add(operation);} public boolean commit(){ for(BooleanSupplier check:validations)if(!check.getAsBoolean())return false; boolean failed=false; try{for(BooleanSupplier step:operations)if(!step.getAsBoolean()){failed=true;break;}}catch(RuntimeException|Error e){try{rollback();}catch(RuntimeException|Error suppressed){if(suppressed!=e)e.addSuppressed(suppressed);}throw e;} if(failed)rollback();return!failed;} private void rollback(){Throwable failure=null;for(int i=restores.size()-1;i>=0;i--){try{restores.get(i).run();}catch(RuntimeException|Error e){if(failure==null)failure=e;else if(failure!=e)failure.addSuppressed(e);}}if(failure instanceof RuntimeException re)throw re;if(failure instanceof Error err)throw err;}
    /**
     * The first request creates and enlists the view, so the snapshot reflects the source at that
     * moment, not at commit.
     */
    public IItemHandler items(IItemHandler source){return source instanceof OpaquePort?(IItemHandler)opaque(source):(IItemHandler)views.computeIfAbsent(source,k->new Items(source));}
    public IFluidHandler fluids(IFluidHandler source){return source instanceof OpaquePort?(IFluidHandler)opaque(source):(IFluidHandler)views.computeIfAbsent(source,k->new Fluids(source));}
    /**
     * The blocker is looked up on every fill and drain by source identity. While it returns true
     * both give nothing; while it returns false the CandidateFluids limit is skipped.
     */
    public IFluidHandler coupleFluidTank(FluidTank source,BooleanSupplier blocked){fluidBlockers.put(source,blocked);return fluids(source);}
    /**
     * Energy sources are always wrapped, even when they implement OpaquePort.
     */
    public IEnergyStorage energy(IEnergyStorage source){return(IEnergyStorage)views.computeIfAbsent(source,k->new Energy(source));}

    /** Returns the port's own transaction view, cached per source. */
    public Object opaque(Object source){return views.computeIfAbsent(source,k->{
        if(source instanceof OpaquePort port)return port.transactionView(this);
        // Because computeIfAbsent stores nothing when the mapping function throws, each later call
        // with the same source throws again.
        throw new IllegalStateException("Opaque recipe port must implement ResourceTransaction.OpaquePort: "+source.getClass().getName());});}
    /**
     * Returns false for any handler that is not an item view from some ResourceTransaction.
     */
    public static boolean replaceItem(IItemHandler handler,int slot,ItemStack expected,ItemStack replacement){return handler instanceof Items items&&items.replace(slot,expected,replacement);}

    /** Working copy of an item handler; mutations are replayed on the source at commit. */
    private final class Items extends ItemStackHandler{final IItemHandler source;final List<ItemStack>before=new ArrayList<>();final boolean supported;Items(IItemHandler source){super(source.getSlots());this.source=source;this.supported=source.getClass()==ItemStackHandler.class||source instanceof Items||(source instanceof CandidateItems&&source instanceof SnapshotParticipant);Object state=source instanceof SnapshotParticipant snapshot?snapshot.transactionSnapshot():null;for(int i=0;i<getSlots();i++){before.add(source.getStackInSlot(i).m_41777_());setStackInSlot(i,before.get(i).m_41777_());}
            // The restore casts to IItemHandlerModifiable because the only supported sources
            // without a snapshot are ItemStackHandler or a nested view, and both are modifiable.
            // Unsupported views never record steps, so their restore does nothing.
            ResourceTransaction.this.enlist(()->{if(source instanceof SnapshotParticipant snapshot&&!snapshot.transactionUnchanged(state))return false;for(int i=0;i<getSlots();i++)if(!ItemStack.m_41728_(before.get(i),source.getStackInSlot(i)))return false;return true;},()->{if(!supported)return;if(source instanceof SnapshotParticipant snapshot)snapshot.transactionRestore(state);else{for(int i=0;i<getSlots();i++)((IItemHandlerModifiable)source).setStackInSlot(i,before.get(i).m_41777_());}});}
        /**
         * For example, with a 64-item stack, a candidate limit of 20 and room for 10, the offer is
         * 20 and super leaves 10, so accepted is 10. A replay of 10 items is recorded and a
         * 54-item remainder is returned. The replay succeeds only if the source takes every item.
         * Simulated calls record nothing.
         */
        @Override public int getSlotLimit(int slot){return source.getSlotLimit(slot);}@Override public boolean isItemValid(int slot,ItemStack stack){return source.isItemValid(slot,stack);}@Override public ItemStack insertItem(int slot,ItemStack stack,boolean simulate){if(!supported)return stack;int allowed=source instanceof CandidateItems candidate?Math.max(0,Math.min(stack.m_41613_(),candidate.candidateInsertLimit(slot,getStackInSlot(slot).m_41777_(),stack.m_41777_()))):stack.m_41613_();if(allowed<=0)return stack;ItemStack offer=stack.m_255036_(Math.min(allowed,stack.m_41613_()));int accepted=offer.m_41613_()-super.insertItem(slot,offer,simulate).m_41613_();if(!simulate&&accepted>0){ItemStack exact=stack.m_255036_(accepted);ResourceTransaction.this.record(()->source.insertItem(slot,exact.m_41777_(),false).m_41619_());}return accepted==stack.m_41613_()?ItemStack.f_41583_:stack.m_255036_(stack.m_41613_()-accepted);}
        /**
         * The replay succeeds only if the source yields a stack matching, by m_41728_, the one the
         * working copy gave out.
         */
        @Override public ItemStack extractItem(int slot,int amount,boolean simulate){if(!supported||amount<=0)return ItemStack.f_41583_;int allowed=source instanceof CandidateItems candidate?Math.max(0,Math.min(amount,candidate.candidateExtractLimit(slot,getStackInSlot(slot).m_41777_(),amount))):amount;ItemStack result=super.extractItem(slot,Math.min(amount,allowed),simulate);if(!simulate&&!result.m_41619_()){ItemStack exact=result.m_41777_();ResourceTransaction.this.record(()->ItemStack.m_41728_(exact,source.extractItem(slot,exact.m_41613_(),false)));}return result;}
        /** Replaces the exactly expected stack in this working copy and records the matching source mutation once. */
        boolean replace(int slot,ItemStack expected,ItemStack replacement){if(!supported||!ItemStack.m_41728_(getStackInSlot(slot),expected)||!ItemStack.m_41728_(extractItem(slot,expected.m_41613_(),true),expected)){return false;}
            // The source is only changed at commit; a nested view replays the same replacement.
            if(!replacement.m_41619_()&&(!source.isItemValid(slot,replacement)||replacement.m_41613_()>Math.min(source.getSlotLimit(slot),replacement.m_41741_())||(source instanceof CandidateItems candidate&&candidate.candidateInsertLimit(slot,ItemStack.f_41583_,replacement.m_41777_())<replacement.m_41613_()))){return false;}
            // The working slot is set through super so the view's own insert path and its
            // recording are bypassed. On replay, a nested view repeats the same checked
            // replacement on its own copy. A real source gets extract then insert inside one step,
            // so a failed insert fails the commit and triggers rollback.
            super.setStackInSlot(slot,replacement.m_41777_());ResourceTransaction.this.record(()->{IItemHandler target=source;if(target instanceof Items nested)return nested.replace(slot,expected,replacement);if(!ItemStack.m_41728_(source.extractItem(slot,expected.m_41613_(),false),expected))return false;return replacement.m_41619_()||source.insertItem(slot,replacement.m_41777_(),false).m_41619_();});return true;}}

    /** Working copy of a fluid handler's tanks; fills and drains are replayed on the source at commit. */
    private final class Fluids implements IFluidHandler{final IFluidHandler source;final FluidStack[]before;final FluidTank[]working;final boolean supported;Fluids(IFluidHandler source){this.source=source;this.before=new FluidStack[source.getTanks()];this.working=new FluidTank[before.length];this.supported=source.getClass()==FluidTank.class||source instanceof Fluids||(source instanceof CandidateFluids&&source instanceof SnapshotParticipant);Object state=source instanceof SnapshotParticipant snapshot?snapshot.transactionSnapshot():null;for(int i=0;i<before.length;i++){int tank=i;this.before[i]=source.getFluidInTank(i).copy();this.working[i]=new FluidTank(source.getTankCapacity(i),fluid->source.isFluidValid(tank,fluid));this.working[i].setFluid(this.before[i].copy());}
            // A plain FluidTank has one tank, so only the first baseline is restored; a nested
            // view resets its own working tanks.
            ResourceTransaction.this.enlist(()->{if(source instanceof SnapshotParticipant snapshot&&!snapshot.transactionUnchanged(state))return false;for(int i=0;i<before.length;i++)if(!before[i].isFluidStackIdentical(source.getFluidInTank(i)))return false;return true;},()->{if(!supported)return;if(source instanceof SnapshotParticipant snapshot)snapshot.transactionRestore(state);else if(source instanceof FluidTank plainTank)plainTank.setFluid(before[0].copy());else if(source instanceof Fluids nested){for(int i=0;i<before.length;i++)nested.working[i].setFluid(before[i].copy());}});}
        /**
         * Limits receive copies, so a CandidateFluids implementation cannot change the working
         * tanks.
         */
        @Override public int getTanks(){return working.length;}@Override public FluidStack getFluidInTank(int tank){return working[tank].getFluid();}@Override public int getTankCapacity(int tank){return working[tank].getCapacity();}@Override public boolean isFluidValid(int tank,FluidStack stack){return source.isFluidValid(tank,stack);}private List<FluidStack> candidateContents(){return Arrays.stream(working).map(tank->tank.getFluid().copy()).toList();}
        /**
         * Filling uses two passes: first it tops up non-empty tanks already holding the same
         * fluid, then it uses empty tanks. With tanks of water 500/1000 and empty 1000, filling
         * 800 water puts 500 in the first tank and 300 in the second.
         */
        @Override public int fill(FluidStack resource,FluidAction action){if(!supported||resource.isEmpty())return 0;BooleanSupplier blocker=fluidBlockers.get(source);if(blocker!=null&&blocker.getAsBoolean())return 0;int remaining=blocker!=null?resource.getAmount():source instanceof CandidateFluids candidate?Math.max(0,Math.min(resource.getAmount(),candidate.candidateFillLimit(candidateContents(),resource.copy()))):resource.getAmount();int offered=remaining;for(FluidTank tank:working){if(remaining<=0)break;if(tank.getFluidAmount()<tank.getCapacity()&&!tank.isEmpty()&&tank.getFluid().isFluidEqual(resource))remaining-=tank.fill(new FluidStack(resource,remaining),action);}
        // The replay requires the source to accept exactly the amount the working tanks took.
        for(FluidTank tank:working){if(remaining<=0)break;if(tank.isEmpty())remaining-=tank.fill(new FluidStack(resource,remaining),action);}int accepted=offered-remaining;if(action.execute()&&accepted>0){FluidStack exact=new FluidStack(resource,accepted);ResourceTransaction.this.record(()->source.fill(exact.copy(),FluidAction.EXECUTE)==accepted);}return accepted;}
        /**
         * Tanks are drained in index order, and each gives only fluid matching the resource, so a
         * request can be met across several tanks holding that fluid.
         */
        @Override public FluidStack drain(FluidStack resource,FluidAction action){if(!supported||resource.isEmpty())return FluidStack.EMPTY;BooleanSupplier blocker=fluidBlockers.get(source);if(blocker!=null&&blocker.getAsBoolean())return FluidStack.EMPTY;int remaining=blocker!=null?resource.getAmount():source instanceof CandidateFluids candidate?Math.max(0,Math.min(resource.getAmount(),candidate.candidateDrainLimit(candidateContents(),resource.copy()))):resource.getAmount();int offered=remaining;for(FluidTank tank:working){if(remaining<=0)break;remaining-=tank.drain(new FluidStack(resource,remaining),action).getAmount();}int extracted=offered-remaining;if(action.execute()&&extracted>0){FluidStack exact=new FluidStack(resource,extracted);ResourceTransaction.this.record(()->exact.isFluidStackIdentical(source.drain(exact.copy(),FluidAction.EXECUTE)));}return extracted==0?FluidStack.EMPTY:new FluidStack(resource,extracted);}
        /** Drains the fluid of the first non-empty working tank. */
        public FluidStack drain(int amount,FluidAction action){for(FluidTank tank:working){if(!tank.isEmpty())return drain(new FluidStack(tank.getFluid(),amount),action);}return FluidStack.EMPTY;}}

    /** Working copy of an energy storage's level; transfers are replayed on the source at commit. */
    private final class Energy implements LongEnergyAccess{final IEnergyStorage source;final long before;long stored;final boolean supported;Energy(IEnergyStorage source){this.source=source;this.before=stored=EnergyAccess.stored(source);this.supported=source.getClass()==EnergyStorage.class||source instanceof LongEnergyStorage||source instanceof Energy||(source instanceof CandidateEnergy&&source instanceof SnapshotParticipant);Object state=source instanceof SnapshotParticipant snapshot?snapshot.transactionSnapshot():null;ResourceTransaction.this.enlist(()->EnergyAccess.stored(source)==before&&(!(source instanceof SnapshotParticipant snapshot)||snapshot.transactionUnchanged(state)),()->{if(!supported)return;if(source instanceof SnapshotParticipant snapshot)snapshot.transactionRestore(state);else if(source instanceof LongEnergyStorage wide)wide.setStored(before);else if(source instanceof EnergyStorage mutable)mutable.deserializeNBT(IntTag.m_128679_((int)before));else if(source instanceof Energy nested)nested.stored=before;});}
        /**
         * Without a candidate or wide storage, the rate comes from a simulated receive on the real
         * source, which reflects its live state. For example, with capacity 1000, stored 900, a
         * request of 300 and a rate of 200, n is min(min(300, 100), 200) = 100.
         */
        @Override public long receiveEnergyL(long maxReceive,boolean simulate){if(!supported||maxReceive<=0)return 0;long rate=source instanceof CandidateEnergy candidate?candidate.candidateReceiveLimit(stored,maxReceive):source instanceof LongEnergyStorage wide?wide.maxReceiveL():EnergyAccess.receive(source,maxReceive,true);long n=Math.max(0,Math.min(Math.min(maxReceive,getMaxEnergyStoredL()-stored),rate));if(!simulate&&n>0){stored+=n;ResourceTransaction.this.record(()->EnergyAccess.receive(source,n,false)==n);}return n;}
        /**
         * For example, with 50 stored, a request of 80 and a rate of 100, n is 50; the working
         * level drops right away and the source is charged only at commit.
         */
        @Override public long extractEnergyL(long maxExtract,boolean simulate){if(!supported||maxExtract<=0)return 0;long rate=source instanceof CandidateEnergy candidate?candidate.candidateExtractLimit(stored,maxExtract):source instanceof LongEnergyStorage wide?wide.maxExtractL():EnergyAccess.extract(source,maxExtract,true);long n=Math.max(0,Math.min(Math.min(maxExtract,stored),rate));if(!simulate&&n>0){stored-=n;ResourceTransaction.this.record(()->EnergyAccess.extract(source,n,false)==n);}return n;}@Override public long getEnergyStoredL(){return stored;}
        /**
         * Capacity is read from the source on every call rather than captured when the view is
         * created.
         */
        @Override public long getMaxEnergyStoredL(){return EnergyAccess.capacity(source);}@Override public boolean canExtract(){return source.canExtract();}@Override public boolean canReceive(){return source.canReceive();}}
}
