/*
 * Converts between the in-memory MeshInfo and the MeshStorage JSON model. export builds one
 * storage object from the attached mesh, with this phone as both provisioner and node, and
 * serialises it with Gson; import_ parses the hex strings back, carries state over when the mesh
 * UUID matches the current one, then saves and registers the result. The private hex helpers fix
 * the formats both directions rely on: uppercase hex without dashes, four digits for addresses and
 * SIG model ids, eight for vendor ids and the IV index.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorage
import com.google.gson.GsonBuilder
import com.telink.ble.mesh.entity.CompositionData
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.util.Arrays
import java.util.UUID

/** Export of the current mesh as the shared JSON network file, and import of such a file. */
object MeshConfigShareHelper : BaseHelper() {

    /**
     * Null bytes give a null field, which Gson leaves out of the JSON by default.
     */
    private fun hex(bytes: ByteArray?) = bytes?.let { Arrays.bytesToHexString(it, "").uppercase() }
    /**
     * Zero-padded uppercase, e.g. 2 becomes "0002" and 0xC001 becomes "C001".
     */
    private fun hex4(value: Int) = String.format("%04X", value)
    private fun uuidHex(uuid: String) = uuid.replace("-", "").uppercase()
    private fun bytesOf(hex: String): ByteArray = Arrays.hexToBytes(hex.replace("-", ""))
    /**
     * The first eight bytes fill the high long and the next eight the low long, giving the dashed
     * lowercase UUID text; fewer than 16 bytes throws, which import_ turns into false.
     */
    private fun uuidOf(hex: String) = bytesOf(hex).let { b ->
        UUID((0 until 8).fold(0L) { v, i -> (v shl 8) or (b[i].toLong() and 0xFF) }, (8 until 16).fold(0L) { v, i -> (v shl 8) or (b[i].toLong() and 0xFF) })
    }.toString()

    /** The current mesh as JSON, or null when no mesh is attached. */
    fun export(): String? {
        if (!MeshCore.getInstance().isAttachMesh()) return null
        val mesh = MeshCore.getInstance().getCurrentMeshInfo()
        val storage = MeshStorage().apply {
            meshUUID = uuidHex(mesh.uuid)
            meshName = mesh.name
            timestamp = System.currentTimeMillis() / 1000
            // Negative ints format as their unsigned 32-bit form, e.g. -1 gives "FFFFFFFF", which
            // import_ parses back to -1.
            ivIndex = String.format("%08X", mesh.ivIndex)
            provisioners.add(MeshStorage.Provisioner().apply {
                provisionerName = mesh.provisionerName
                UUID = uuidHex(mesh.provisionerUUID)
                allocatedUnicastRange.add(MeshStorage.AddressRange("0001", "7FFF"))
                allocatedGroupRange.add(MeshStorage.AddressRange("C000", "FEFF"))
            })
            netKeys.add(MeshStorage.NetworkKey().apply { name = "Default Net Key"; index = mesh.netKeyIndex; key = hex(mesh.networkKey) })
            appKeys.add(MeshStorage.ApplicationKey().apply { name = "Default App Key"; index = mesh.appKeyIndex; boundNetKey = mesh.netKeyIndex; key = hex(mesh.appKey) })
            // This phone is written as a node with the provisioner UUID and local address; import_
            // finds it by that UUID to restore localAddress.
            nodes.add(MeshStorage.Node().apply {
                UUID = uuidHex(mesh.provisionerUUID)
                unicastAddress = hex4(mesh.localAddress)
                name = mesh.provisionerName
                configComplete = true
            })
            mesh.nodes.forEach { node -> nodes.add(toStorageNode(node, mesh)) }
            mesh.groups.forEach { group ->
                groups.add(MeshStorage.Group().apply { name = group.name; address = hex4(group.address); parentAddress = hex4(group.parentAddress) })
            }
        }
        return GsonBuilder().setPrettyPrinting().create().toJson(storage)
    }

    private fun toStorageNode(node: NodeInfo, mesh: MeshInfo) = MeshStorage.Node().apply {
        UUID = hex(node.deviceUUID)
        unicastAddress = hex4(node.meshAddress)
        deviceKey = hex(node.deviceKey)
        name = node.name
        configComplete = node.compositionData != null
        netKeys.add(MeshStorage.NodeKey(mesh.netKeyIndex, false))
        appKeys.add(MeshStorage.NodeKey(mesh.appKeyIndex, false))
        node.compositionData?.let { cd ->
            cid = hex4(cd.cid); pid = hex4(cd.pid); vid = hex4(cd.vid); crpl = hex4(cd.crpl)
            cd.elements.forEachIndexed { i, element ->
                elements.add(MeshStorage.Element().apply {
                    index = i
                    location = hex4(element.location)
                    element.sigModels.forEach { id -> models.add(storageModel(hex4(id), node, mesh)) }
                    element.vendorModels.forEach { id -> models.add(storageModel(String.format("%08X", id), node, mesh)) }
                })
            }
        }
    }

    /**
     * Every model gets the node's whole subList and the one app key index, so per-model detail
     * does not reach the file.
     */
    private fun storageModel(id: String, node: NodeInfo, mesh: MeshInfo) = MeshStorage.Model().apply {
        modelId = id
        node.subList.forEach { subscribe.add(hex4(it)) }
        bind.add(mesh.appKeyIndex)
    }

    /**
     * Reads the file into a mesh, stores it under its name and, with update, makes it the current
     * mesh and connects. This phone's address and the state of known nodes are kept when the mesh is
     * the current one.
     */
    fun import_(storage: MeshStorage, update: Boolean): Boolean = try {
        val current = if (MeshCore.getInstance().isAttachMesh()) MeshCore.getInstance().getCurrentMeshInfo() else null
        val meshUUID = uuidOf(storage.meshUUID)
        // same decides whether this phone's provisioner UUID, file name and sequence number carry
        // over from the current mesh; a different mesh starts fresh.
        val same = current?.uuid == meshUUID
        val provisioner = storage.provisioners.firstOrNull()
        // Falls back from the current mesh's provisioner to the file's first provisioner, and to a
        // random UUID if the file lists none.
        val provisionerUUID = if (same) current!!.provisionerUUID else provisioner?.UUID?.let { uuidOf(it) } ?: UUID.randomUUID().toString()
        val mesh = MeshInfo().apply {
            name = storage.meshName
            uuid = meshUUID
            this.provisionerUUID = provisionerUUID
            provisionerName = provisioner?.provisionerName ?: ""
            filename = if (same) current!!.filename else "mesh_$meshUUID.data"
            // An empty netKeys or appKeys list throws here and the import returns false; only the
            // first key of each is used.
            networkKey = bytesOf(storage.netKeys[0].key)
            netKeyIndex = storage.netKeys[0].index
            appKey = bytesOf(storage.appKeys[0].key)
            appKeyIndex = storage.appKeys[0].index
            // Parsed as a long because values from 80000000 up overflow Integer.parseInt; toInt
            // wraps them back, e.g. "FFFFFFFF" gives -1.
            ivIndex = if (storage.ivIndex.isEmpty()) 0 else java.lang.Long.parseLong(storage.ivIndex, 16).toInt()
            // Mesh nodes reject sequence numbers they have already seen, so the current count
            // carries over for the same mesh.
            sequenceNumber = if (same) current!!.sequenceNumber else 0
        }
        storage.nodes.forEach { n ->
            val address = Integer.parseInt(n.unicastAddress, 16)
            // The node with the provisioner UUID is this phone: it sets localAddress and is not
            // added to nodes. If none matches, localAddress keeps MeshInfo's default.
            if (uuidOf(n.UUID) == provisionerUUID) {
                mesh.localAddress = address
                return@forEach
            }
            mesh.nodes.add(NodeInfo().apply {
                name = n.name
                meshAddress = address
                deviceUUID = bytesOf(n.UUID)
                deviceKey = n.deviceKey?.let { bytesOf(it) }
                // A node without elements still counts one element, so the address allocation
                // below never gives it zero width.
                elementCnt = maxOf(n.elements.size, 1)
                // bleName is not in the file, so it is copied from the current node with the same
                // device UUID, or left null.
                bleName = current?.nodes?.firstOrNull { it.deviceUUID.contentEquals(deviceUUID) }?.bleName
                n.elements.flatMap { it.models }.flatMap { it.subscribe }.map { Integer.parseInt(it, 16) }.distinct().forEach { subList.add(it) }
                if (n.elements.isNotEmpty()) {
                    compositionDataStatus = 1
                    compositionData = CompositionData().apply {
                        cid = n.cid?.toInt(16) ?: 0; pid = n.pid?.toInt(16) ?: 0; vid = n.vid?.toInt(16) ?: 0; crpl = n.crpl?.toInt(16) ?: 0
                        elements = n.elements.map { e ->
                            CompositionData.Element().apply {
                                location = e.location?.toInt(16) ?: 0
                                // Model kind is told by id length, matching export's four and
                                // eight digit formats; ids of other lengths are dropped.
                                sigModels = e.models.filter { it.modelId.length == 4 }.map { it.modelId.toInt(16) }
                                vendorModels = e.models.filter { it.modelId.length == 8 }.map { java.lang.Long.parseLong(it.modelId, 16).toInt() }
                                sigNum = sigModels.size
                                vendorNum = vendorModels.size
                            }
                        }
                    }
                }
            })
        }
        storage.groups.forEach { g ->
            mesh.groups.add(GroupInfo().apply {
                name = g.name
                address = Integer.parseInt(g.address, 16)
                parentAddress = g.parentAddress?.let { Integer.parseInt(it, 16) } ?: 0
            })
        }
        // next is the first address after the highest node's elements, or 2 with no nodes; e.g.
        // nodes at 2 with 3 elements and at 5 with 1 give 6.
        val next = mesh.nodes.maxOfOrNull { it.meshAddress + it.elementCnt } ?: 2
        // If a node already holds this phone's address, the phone moves to next; e.g. localAddress
        // 5 above becomes 6, and provisionIndex becomes max(6, 7) = 7.
        if (mesh.nodes.any { it.meshAddress == mesh.localAddress }) mesh.localAddress = next
        // provisionIndex is the address the next provisioned device gets, so it must clear both
        // the nodes and this phone.
        mesh.provisionIndex = maxOf(next, mesh.localAddress + 1)
        mesh.saveOrUpdate(MeshCore.getInstance().context)
        MeshConfigFileDaoHelper.setMeshConfig(mesh.name, mesh.provisionerName, mesh.filename)
        if (update) MeshServiceHelper.updateMesh(mesh)
        true
    } catch (e: Exception) {
        LogHelper.e(TAG, e)
        false
    }

    override fun onInit(eventListener: EventListener<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
    }

    override fun onEvent(event: Event<String>) {
    }
}
