/* Stand-in for Flux Networks' FluxNetwork: a network of flux devices that moves energy from plugs to points each cycle. */
package sonar.fluxnetworks.common.connection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import sonar.fluxnetworks.api.FluxConstants;
import sonar.fluxnetworks.api.device.IFluxDevice;
import sonar.fluxnetworks.api.device.IFluxPlug;
import sonar.fluxnetworks.api.device.IFluxPoint;

public class FluxNetwork {
    public static final int ANY = 0;
    public static final int PLUG = 1;
    public static final int POINT = 2;
    public static final int STORAGE = 3;
    public static final int CONTROLLER = 4;

    private static final Map<Integer, FluxNetwork> NETWORKS = new ConcurrentHashMap<>();

    public static final FluxNetwork INVALID = new FluxNetwork(FluxConstants.INVALID_NETWORK_ID, "", FluxConstants.INVALID_NETWORK_COLOR);

    private final int id;
    private final String name;
    private final int color;
    private final List<IFluxDevice> devices = new ArrayList<>();
    private boolean deleted;

    public FluxNetwork(int id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
        if (id != FluxConstants.INVALID_NETWORK_ID) {
            NETWORKS.put(id, this);
        }
    }

    /** The live network with the id, or INVALID. */
    public static FluxNetwork get(int id) {
        FluxNetwork network = NETWORKS.get(id);
        return network == null || network.deleted ? INVALID : network;
    }

    /** The live networks. */
    public static List<FluxNetwork> getAllNetworks() {
        return List.copyOf(NETWORKS.values());
    }

    public int getNetworkID() {
        return id;
    }

    public String getNetworkName() {
        return name;
    }

    public int getNetworkColor() {
        return color;
    }

    public boolean isValid() {
        return id != FluxConstants.INVALID_NETWORK_ID;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** Deletes the network; its device lists are gone (null) while devices still point at it. */
    public void delete() {
        deleted = true;
        NETWORKS.remove(id, this);
        devices.clear();
    }

    /** The connected devices of a logic kind (ANY, PLUG, POINT...), or null once the network is deleted. */
    @Nullable
    public List<IFluxDevice> getLogicalDevices(int logic) {
        if (deleted) {
            return null;
        }
        List<IFluxDevice> out = new ArrayList<>();
        for (IFluxDevice device : devices) {
            boolean match = switch (logic) {
                case ANY -> true;
                case PLUG -> device instanceof IFluxPlug;
                case POINT -> device instanceof IFluxPoint;
                case STORAGE -> device.getDeviceType().isStorage();
                case CONTROLLER -> device.getDeviceType() == sonar.fluxnetworks.api.device.FluxDeviceType.CONTROLLER;
                default -> false;
            };
            if (match) {
                out.add(device);
            }
        }
        return out;
    }

    public boolean enqueueConnectionAddition(IFluxDevice device) {
        if (deleted) {
            return false;
        }
        if (isValid() && !devices.contains(device)) {
            // Flux Networks queues additions for its next tick; this stub adds at once.
            devices.add(device);
        }
        return true;
    }

    public void enqueueConnectionRemoval(IFluxDevice device, boolean chunkUnload) {
        // Removed at once and chunkUnload is ignored; Flux Networks queues removals too.
        devices.remove(device);
    }

    /** One transfer cycle: points' requests are met from plugs' buffers, highest priority first. */
    public void onEndServerTick() {
        if (!isValid() || deleted) {
            return;
        }
        List<TransferHandler> plugs = new ArrayList<>();
        List<TransferHandler> points = new ArrayList<>();
        for (IFluxDevice device : List.copyOf(devices)) {
            TransferHandler handler = device.getTransferHandler();
            handler.onCycleStart();
            if (device instanceof IFluxPlug) {
                plugs.add(handler);
            } else if (device instanceof IFluxPoint) {
                points.add(handler);
            }
        }
        plugs.sort(Comparator.comparingInt(TransferHandler::getPriority).reversed());
        points.sort(Comparator.comparingInt(TransferHandler::getPriority).reversed());
        for (TransferHandler point : points) {
            long request = point.getRequest();
            for (TransferHandler plug : plugs) {
                if (request <= 0) {
                    break;
                }
                long moved = plug.removeFromBuffer(request);
                if (moved > 0) {
                    point.addToBuffer(moved);
                    request -= moved;
                }
            }
        }
        for (TransferHandler handler : plugs) {
            handler.onCycleEnd();
        }
        for (TransferHandler handler : points) {
            handler.onCycleEnd();
        }
    }

    @Override
    public String toString() {
        return "FluxNetwork[" + id + ", " + name + "]";
    }
}
