/*
 * Replaces the portal gun's ray clip with one that lets portal-transparent blocks through and, for
 * field emitters and field blocks, tests the ray against their field shape instead of their usual
 * outline. The single method walks the block positions along the ray; at each one it keeps
 * whichever of the block hit and the fluid hit is nearer the start. When nothing along the way is
 * hit, it produces a miss at the ray's end.
 */
package net.bridazo.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.fluid.FluidState;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;
import net.bridazo.common.sorted.closedsolidfield.ClosedSolidFieldEmitterBlock;
import net.bridazo.common.sorted.closedsolidfield.ClosedSolidFieldFieldBlock;
import net.bridazo.common.sorted.compressedsmokefield.CompressedSmokeFieldEmitterBlock;
import net.bridazo.common.sorted.compressedsmokefield.CompressedSmokeFieldFieldBlock;
import net.bridazo.common.sorted.fizzler.Fizzler;
import net.bridazo.common.sorted.matterinquisitionfield.MatterInquisitionFieldEmitterBlock;
import net.bridazo.common.sorted.matterinquisitionfield.MatterInquisitionFieldFieldBlock;
import net.bridazo.common.sorted.mss.MoralitySensorEmitterBlock;
import net.bridazo.common.sorted.mss.MoralitySensorFieldBlock;
import net.bridazo.common.sorted.portalgun.PortalGun;
import net.bridazo.core.init.BlockTagInit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = PortalGun.class, remap = false)
public abstract class PortalGunFizzlerClipMixin {

    /**
     * Overwrite replaces the whole body of PortalGun.customClip, so the signature here must keep
     * matching that target.
     */
    @Overwrite
    public static BlockRayTraceResult customClip(World level, RayTraceContext context) {
        // The first lambda runs for each position along the ray; returning null moves on to the
        // next position, and the first non-null result ends the walk.
        return IBlockReader.func_217300_a(context, (ctx, pos) -> {
            BlockState blockstate = level.func_180495_p(pos);

            // Tagged blocks return before their fluid is looked up, so a fluid inside such a block
            // is never hit.
            if (blockstate.func_235714_a_(BlockTagInit.PORTAL_TRANSPARENT)) {
                return null;
            }

            FluidState fluidstate = level.func_204610_c(pos);

            Vector3d startVector = ctx.func_222253_b();
            Vector3d endVector = ctx.func_222250_a();

            Block block = blockstate.func_177230_c();

            // This is the default outline, taken with an empty selection context; the chain below
            // swaps it out only for field blocks.
            VoxelShape blockShape = block.func_220053_a(blockstate, level, pos, ISelectionContext.func_216377_a());

            // Emitters use their field shape only while their ACTIVE property is true; field
            // blocks always use theirs. Only the first matching branch applies, and the Fizzler
            // test comes last.
            if (block instanceof MoralitySensorEmitterBlock && blockstate.func_177229_b(MoralitySensorEmitterBlock.ACTIVE)) {
                blockShape = ((MoralitySensorEmitterBlock) block).getFieldShape(blockstate);
            }
            else if (block instanceof MoralitySensorFieldBlock) {
                blockShape = ((MoralitySensorFieldBlock) block).getFieldShape(blockstate);
            }
            else if (block instanceof CompressedSmokeFieldEmitterBlock && blockstate.func_177229_b(CompressedSmokeFieldEmitterBlock.ACTIVE)) {
                blockShape = ((CompressedSmokeFieldEmitterBlock) block).getFieldShape(blockstate);
            }
            else if (block instanceof CompressedSmokeFieldFieldBlock) {
                blockShape = ((CompressedSmokeFieldFieldBlock) block).getFieldShape(blockstate);
            }
            else if (block instanceof MatterInquisitionFieldEmitterBlock && blockstate.func_177229_b(MatterInquisitionFieldEmitterBlock.ACTIVE)) {
                blockShape = ((MatterInquisitionFieldEmitterBlock) block).getFieldShape(blockstate);
            }
            else if (block instanceof MatterInquisitionFieldFieldBlock) {
                blockShape = ((MatterInquisitionFieldFieldBlock) block).getFieldShape(blockstate);
            }
            else if (block instanceof ClosedSolidFieldEmitterBlock && blockstate.func_177229_b(ClosedSolidFieldEmitterBlock.ACTIVE)) {
                blockShape = ((ClosedSolidFieldEmitterBlock) block).getFieldShape(blockstate);
            }
            else if (block instanceof ClosedSolidFieldFieldBlock) {
                blockShape = ((ClosedSolidFieldFieldBlock) block).getFieldShape(blockstate);
            }
            else if (Fizzler.isActiveFizzler(blockstate)) {
                blockShape = ((Fizzler) block).getFieldShape(blockstate);
            }

            // Clips the segment against the chosen shape at this position, passing the state along
            // as well.
            BlockRayTraceResult blockRayTraceResult = level.func_217296_a(startVector, endVector, pos, blockShape, blockstate);

            VoxelShape fluidShape = ctx.func_222252_a(fluidstate, level, pos);
            BlockRayTraceResult fluidRayTraceResult = fluidShape.func_212433_a(startVector, endVector, pos);

            // Both values are squared distances from the ray start, and a missing hit counts as
            // MAX_VALUE. For example, a block hit at 4.0 and a fluid hit at 2.25 return the fluid
            // hit.
            double blockDistance = blockRayTraceResult == null ? Double.MAX_VALUE : ctx.func_222253_b().func_72436_e(blockRayTraceResult.func_216347_e());
            double fluidDistance = fluidRayTraceResult == null ? Double.MAX_VALUE : ctx.func_222253_b().func_72436_e(fluidRayTraceResult.func_216347_e());

            // On a tie the block wins, and when both are null this returns null, so the walk
            // continues.
            return blockDistance <= fluidDistance ? blockRayTraceResult : fluidRayTraceResult;
        }, (ctx) -> {
            // Runs only when no position returned a hit; the vector points from the end back
            // toward the start. For a ray from (0,64,0) to (10,64,0) it is (-10,0,0), which gives
            // WEST as the miss face, placed at the end point and the block containing it.
            Vector3d vector3d = ctx.func_222253_b().func_178788_d(ctx.func_222250_a());
            return BlockRayTraceResult.func_216352_a(ctx.func_222250_a(), Direction.func_210769_a(vector3d.field_72450_a, vector3d.field_72448_b, vector3d.field_72449_c), new BlockPos(ctx.func_222250_a()));
        });
    }

}
