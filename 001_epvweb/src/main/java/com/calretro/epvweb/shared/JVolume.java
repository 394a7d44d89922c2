/*
 * Describes a voxel volume: its voxel counts, spacing, orientation rows, position and rescale
 * parameters, and splits it into texture blocks. The constructor stores the geometry, fixes the
 * slice normal for single-slice data, sets the orthonormal flag, builds the spacing-scaled basis
 * in ReCalc, picks a rescale mode and then tiles the volume with InitBlockDescriptors.
 * Voxel-to-world conversions multiply by the basis, then by the modifier matrix from SetModifiers,
 * then add position and the modifier translation. World-to-voxel conversions undo those steps in
 * reverse order. Block descriptors are handed to the texture manager, and
 * LockTexture/ReleaseTexture delegate to them by ordinal.
 */
package com.calretro.epvweb.shared;

public class JVolume {
    protected int sizeX;
    protected int sizeY;
    protected int sizeZ;
    protected int m_nBytesPerVoxel;
    protected int numTimeFrames;

    protected Vector3f resolution;
    protected Matrix4x4f orientation;
    protected Vector3f position;

    protected int minVoxel;
    protected int maxVoxel;
    protected float rescaleIntercept;
    protected float rescaleSlope;

    protected boolean orthonormal;

    /** 
     * Descriptors of the texture blocks, one per block.
     */
    protected JTextureBlock[] m_pBlockDescriptor;

    /**
     * Texture handles, one per block.
     */
    protected Object[] m_pTextureHandle;

    Vector3f dimension;
    Vector3f skewer;
    public Vector3f[] corner = new Vector3f[8];
    Vector3f m_vTranslate;
    Matrix4x4f m_mTransform;
    Matrix4x4f basis;
    Matrix4x4f basisInv;
    int[] m_pHistogram;
    boolean m_bHaveHistogram;
    int m_nHistoMin;
    int m_nHistoMax;
    int m_nRawMax;
    int m_nHistoSum;
    protected int nBlocks;

    Vector3f[] cube = new Vector3f[8];
    Vector3f[] texcorner = new Vector3f[8];
    JTextureManager TM;
    int c_nMaxEdge;
    float fVolModMin;
    float fVolModMax;
    boolean bGlobalRescale;
    boolean bNeed32bits;
    boolean bFailed32bits;
    boolean m_bJustASlice;
    protected int blockrows;
    protected int blockcols;

    /**
     * Ctor - initialize all the variables.
     */
    public JVolume(JTextureManager pTexMan, int nBytesPerVoxel, int x, int y,
                    int z, int f, Vector3f r, Matrix4x4f o, Vector3f p, int min,
                    int max, float ri, float rs, float mmin, float mmax,
                    boolean gr) {
        sizeX = x;
        sizeY = y;
        sizeZ = z;
        numTimeFrames = f;
        resolution = r.cpy();
        position = p.cpy();
        orientation = new Matrix4x4f(o);

        // For a single slice, the third orientation row is replaced by the normalised cross
        // product of the first two, so the normal is perpendicular to the slice plane whatever
        // third row was passed in.
        if (sizeZ < 2) {
            Vector3f normal = o.r1().crs(o.r2());

            normal.nrm();
            orientation.r3(normal);
        }

        minVoxel = min;
        maxVoxel = max;
        rescaleIntercept = ri;
        rescaleSlope = rs;

        // Tests only that the rows are pairwise perpendicular within 0.0001, not that they have
        // unit length, and reads the rows of o, so for a single slice it sees the supplied third
        // row rather than the computed normal.
        if ((Math.abs(o.r1().dot(o.r2())) < 0.0001f) &&
                        (Math.abs(o.r2().dot(o.r3())) < 0.0001f) &&
                        (Math.abs(o.r1().dot(o.r3())) < 0.0001f)) {
            orthonormal = true;
        } else {
            orthonormal = false;
        }

        m_vTranslate = new Vector3f(0, 0, 0);
        m_mTransform = new Matrix4x4f();
        m_bHaveHistogram = false;
        m_pHistogram = null;
        // ReCalc reads resolution and orientation, so it must follow their assignment, and
        // m_mTransform must exist before InitBlockDescriptors converts tile origins to world
        // space.
        ReCalc();
        TM = pTexMan;
        fVolModMin = mmin;
        fVolModMax = mmax;

        bGlobalRescale = gr;
        bNeed32bits = false;
        bFailed32bits = false;

        // Without global rescale, voxels are treated as model values offset by fVolModMin: slope
        // 1, minVoxel 0, so voxel2mod(v) = v + fVolModMin. A model range above 65535 (e.g.
        // -1000..70000, span 71000) sets bNeed32bits, which changes VoxelToTexel.
        if (!bGlobalRescale) {
            if ((fVolModMax - fVolModMin) > 65535.0f) {
                bNeed32bits = true;
            }

            minVoxel = 0;
            maxVoxel = 1;
            rescaleIntercept = fVolModMin;
            rescaleSlope = 1.0f;
        } else {
            fVolModMin = 0.0f;
            fVolModMax = 65535.0f;
        }

        m_nBytesPerVoxel = nBytesPerVoxel;
        m_pBlockDescriptor = null;

        //  Assumes Textures are Power of Two, this represents the maximum value
        //  That either dimension should be
        c_nMaxEdge = 128;

        //  -1 to create them all
        InitBlockDescriptors(-1);
    }

    /**
     * dimension is voxel count times spacing and skewer is the reciprocal spacing, e.g. 256x256x10
     * at (0.5,0.5,2) gives (128,128,20) and (2,2,0.5). The basis columns are the orientation rows
     * scaled by spacing, built as rows and then transposed.
     */
    void ReCalc() {
        if (dimension == null) {
            dimension = new Vector3f();
        }

        dimension.x = (sizeX * resolution.x);
        dimension.y = (sizeY * resolution.y);
        dimension.z = (sizeZ * resolution.z);

        if (skewer == null) {
            skewer = new Vector3f();
        }

        skewer.x = (1.0f / resolution.x);
        skewer.y = (1.0f / resolution.y);
        skewer.z = (1.0f / resolution.z);

        Matrix4x4f tmp = new Matrix4x4f();
        tmp.r1(orientation.r1().mul(resolution.x));
        tmp.r2(orientation.r2().mul(resolution.y));
        tmp.r3(orientation.r3().mul(resolution.z));
        basis = tmp.transpose();
        basisInv = basis.inverse(true);
    }

    /**
     * The slope is negated when minVoxel is not below maxVoxel, and the result is truncated toward
     * zero. Example with intercept -1024 and slope 1: v=1000 gives -24.
     */
    int voxel2mod(int v) {
        float signum = ((minVoxel < maxVoxel) ? 1.0f : -1.0f);
        float intercept = rescaleIntercept + (minVoxel * rescaleSlope);
        float slope = signum * rescaleSlope;

        return (int) ((v * slope) + intercept);
    }

    /**
     * Exact inverse of voxel2mod before truncation: with intercept -1024 and slope 1, -24 maps
     * back to 1000.
     */
    int mod2voxel(int v) {
        float signum = ((minVoxel < maxVoxel) ? 1.0f : -1.0f);
        float intercept = rescaleIntercept + (minVoxel * rescaleSlope);
        float slope = signum * rescaleSlope;
        return (int) ((v - intercept) / slope);
    }

    /**
     * Applies only the signed slope, with no intercept, so it converts a model-unit difference
     * such as a window width rather than an absolute value.
     */
    int mod2scl(int v) {
        float signum = ((minVoxel < maxVoxel) ? 1.0f : -1.0f);
        float slope = signum * rescaleSlope;
        return (int) (v / slope);
    }

    int GetRawMax() {
        return m_nRawMax;
    }

    public int SizeX() {
        return sizeX;
    }

    public int SizeY() {
        return sizeY;
    }

    public int SizeZ() {
        return sizeZ;
    }

    public Vector3f GetPosition() {
        return position;
    }

    public Vector3f GetDimension() {
        return dimension;
    }

    public Vector3f GetSkewer() {
        return skewer;
    }

    public Vector3f GetSize() {
        return new Vector3f(sizeX, sizeY, sizeZ);
    }

    public Vector3f GetResolution() {
        return resolution;
    }

    public boolean IsOrthonormal() {
        return orthonormal;
    }

    public Matrix4x4f GetBasis() {
        return basis;
    }

    /**
     * Every conversion that honours modifiers goes through this product, so a new matrix from
     * SetModifiers affects all of them at their next call.
     */
    public Matrix4x4f GetTransformedBasis() {
        return m_mTransform.multiply(basis);
    }

    public Matrix4x4f GetModifierTransform() {
        return m_mTransform;
    }

    public Vector3f GetModifierTranslate() {
        return m_vTranslate;
    }

    /**
     * Same mapping as VoxelSpaceToWorldSpace, packed into one matrix with position plus the
     * modifier translation as its translation part.
     */
    public Matrix4x4f GetV2WMatrix() {
        Matrix4x4f m = GetTransformedBasis();

        m.AddLinTranslate(position.add(m_vTranslate));

        return m;
    }

    /**
     * world = T·B·v + position + translate. With an identity T, axis-aligned rows and spacing
     * (0.5,0.5,2), v=(10,10,3) gives (5,5,6) plus position.
     */
    public Vector3f VoxelSpaceToWorldSpace(Vector3f vecVoxel) {
        Matrix4x4f volFrame = GetTransformedBasis();

        Vector3f vecWorld = volFrame.tra(vecVoxel);

        vecWorld.inc(position);
        vecWorld.inc(m_vTranslate);

        return vecWorld;
    }

    /**
     * Ignores the modifiers and position, so these two suit offsets and directions rather than
     * points.
     */
    public Vector3f VoxelToWorld_VecNoMod(Vector3f vecVoxel) {
        return basis.tra(vecVoxel);
    }

    public Vector3f WorldToVoxel_VecNoMod(Vector3f vecWorld) {
        return basisInv.tra(vecWorld);
    }

    public Vector3f GetUntransformedNormal() {
        return orientation.r3();
    }

    /**
     * Row three of the inverse basis is perpendicular to the plane of the first two columns, so
     * this stays a true slice normal even when the basis is skewed.
     */
    public Vector3f GetTransformedNormal() {
        return GetTransformedBasis().inverse(true).r3();
    }

    public Vector3f WorldSpaceToVoxelSpace(Vector3f vecWorld) {
        Vector3f tmp = vecWorld.sub(position);

        tmp.dec(m_vTranslate);

        return GetTransformedBasis().inverse(true).tra(tmp);
    }

    /**
     * Half the voxel counts, e.g. 256x256x10 gives voxel point (128,128,5).
     */
    public Vector3f GetCenter() {
        return VoxelSpaceToWorldSpace(GetSize().mul(0.5f));
    }

    public void SetModifiers(Matrix4x4f transform, Vector3f translate) {
        m_mTransform = transform;
        m_vTranslate = translate;
    }

    /**
     * Expects physical offsets from the volume origin: at least 0.05 from the low faces and 1.05
     * spacings short of dimension. With dimension.x=128 and spacing 0.5, x must lie in [0.05,
     * 127.475].
     */
    public boolean inbounds(Vector3f v) {
        if ((v.x < 0.05f) || (v.y < 0.05f) || (v.z < 0.05f) ||
                        (v.z > (dimension.z - (1.05f * resolution.z))) ||
                        (v.y > (dimension.y - (1.05f * resolution.y))) ||
                        (v.x > (dimension.x - (1.05f * resolution.x)))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same test in voxel indices, e.g. sizeX=256 allows x up to 254.95.
     */
    public boolean inboundsSKW(Vector3f v) {
        if ((v.x < 0.05f) || (v.y < 0.05f) || (v.z < 0.05f) ||
                        (v.z > (sizeZ - 1.05f)) || (v.y > (sizeY - 1.05f)) ||
                        (v.x > (sizeX - 1.05f))) {
            return false;
        } else {
            return true;
        }
    }

    public boolean inboundsSKW2D(Vector3f v) {
        if ((v.x < 0.05f) || (v.y < 0.05f) || (v.y > (sizeY - 1.05f)) ||
                        (v.x > (sizeX - 1.05f))) {
            return false;
        } else {
            return true;
        }
    }

    public boolean inboundsWorld(Vector3f vecWorld) {
        Vector3f vecVox = WorldSpaceToVoxelSpace(vecWorld);

        return inboundsSKW(vecVox);
    }

    public boolean inboundsWorld2D(Vector3f vecWorld) {
        Vector3f vecVox = WorldSpaceToVoxelSpace(vecWorld);

        return inboundsSKW2D(vecVox);
    }

    public int GetNumBlocks() {
        return nBlocks;
    }

    public int BytesPerVoxel() {
        return m_nBytesPerVoxel;
    }

    public boolean TrueVolume() {
        //  Not just a slice...
        return !m_bJustASlice;
    }

    /**
     * The index must be below GetNumBlocks, and DiscardTextures must not have run, because it
     * nulls the descriptor array.
     */
    public Object LockTexture(int i) {
        m_pBlockDescriptor[i].LockTextureBlock();

        return m_pTextureHandle[i];
    }

    /**
     * Returns the block with the given ordinal.
     */
    public JTextureBlock GetBlockDescriptor(int i) {
        return m_pBlockDescriptor[i];
    }

    public void ReleaseTexture(int i) {
        m_pBlockDescriptor[i].ReleaseTextureBlock();
    }

    /**
     * Window and level are in model units. Level 40 with window 400 gives black at mod2voxel(-160)
     * and white at mod2voxel(240).
     */
    public float GetBlackVoxelValue(float window, float level) {
        return mod2voxel((int) (level - (window / 2)));
    }

    public float GetWhiteVoxelValue(float window, float level) {
        return mod2voxel((int) (level + (window / 2)));
    }

    /**
     * Maps to the 0..1 texel range: by the model span when 32 bits are needed, else by the full
     * 16-bit or 8-bit range.
     */
    public float VoxelToTexel(float v) {
        if (bNeed32bits) {
            return v / (fVolModMax - fVolModMin);
        } else if (m_nBytesPerVoxel == 2) {
            return v / 65535.0f;
        } else {
            return v / 255.0f;
        }
    }

    /**
     * Creates the texture for the given block.
     */
    public void MapTextureBlock(int nBlock) {
        CreateTextureForBlock(nBlock);
    }

    /**
     * See: MapTextureBlock
     */
    public void UnmapTextureBlock(int nBlock) {
        DiscardTextureForBlock(nBlock);
    }

    /**
     * Blocks are removed from the manager only when TM is set. The descriptor array is dropped in
     * either case.
     */
    public void DiscardTextures() {
        if (m_pBlockDescriptor != null) {
            for (int i = 0; TM != null && i < nBlocks; i++) {
                m_pBlockDescriptor[i].RemoveFromManager();
            }
            m_pBlockDescriptor = null;
        }

        if (m_pTextureHandle != null) {
        }
    }

    public void CreateTextureForBlock(int nBlock) {
    }

    public void DiscardTextureForBlock(int nBlock) {
    }

    /**
     * Tiles are at most c_nMaxEdge voxels per axis, and neighbours share one border voxel. Each
     * texture size is the smallest power of two at least 8 that holds the tile, with depth 1 for a
     * single slice. A negative nBlock builds every tile, otherwise only the matching ordinal,
     * though both arrays are reallocated each call.
     */
    void InitBlockDescriptors(int nBlock) {
        int blockx;
        int blocky;
        int blockz;
        int x;
        int y;
        int z;
        int height;
        int width;
        int depth;
        int t_width;
        int t_height;
        int t_depth;
        int dx;
        int dy;
        int dz;
        int cBlock;
        // One tile per 127 voxels plus one, per axis. For sizeX=300, 300/127+1=3, matching widths
        // 128, 128 and 46 at x=0, 127 and 254.
        int nExpectedBlocks = ((sizeZ / (c_nMaxEdge - 1)) + 1) *
                        ((sizeY / (c_nMaxEdge - 1)) + 1) *
                        ((sizeX / (c_nMaxEdge - 1)) + 1);

        m_pTextureHandle = new Object[nExpectedBlocks];
        m_pBlockDescriptor = new JTextureBlock[nExpectedBlocks];

        //  Set values of memory handles (i.e. resource ids) to indicate that
        //  the memory hasn't yet been allocated.
        for (int i = 0; i < nExpectedBlocks; i++) {
            m_pTextureHandle[i] = null;
            m_pBlockDescriptor[i] = null;
        }

        //  Initialize the block descriptors.
        cBlock = 0;
        z = 0;
        blockz = sizeZ;
        dz = 0;
        m_bJustASlice = (sizeZ == 1);

        // A single slice has blockz of 1, so the flag lets the loop run once, and the break below
        // ends it.
        while ((blockz > 1) || m_bJustASlice) {
            blocky = sizeY;
            y = 0;
            dy = 0;
            depth = Math.min(c_nMaxEdge, blockz);
            // Doubling from 8, a depth of 100 gives 128 and a depth of 20 gives 32.
            t_depth = m_bJustASlice ? 1 : 8;

            while (t_depth < depth) {
                t_depth *= 2;
            }

            while (blocky > 1) {
                blockx = sizeX;
                x = 0;
                dx = 0;
                height = Math.min(c_nMaxEdge, blocky);
                t_height = 8;

                while (t_height < height) {
                    t_height *= 2;
                }

                // Reset for each row and counted only for built tiles, so after a full build it
                // holds the columns per row.
                blockcols = 0;

                while (blockx > 1) {
                    width = Math.min(c_nMaxEdge, blockx);
                    t_width = 8;

                    while (t_width < width) {
                        t_width *= 2;
                    }

                    // The arrays were just cleared, so a new descriptor is always created here.
                    if ((nBlock < 0) || (nBlock == cBlock)) {
                        if (m_pBlockDescriptor[cBlock] == null) {
                            m_pBlockDescriptor[cBlock] = new JTextureBlock(this);
                        }

                        m_pBlockDescriptor[cBlock].tile_pos = new Vector3f(x,
                                        y, z);
                        // World offset of the tile origin relative to position, including the
                        // modifiers current at build time.
                        m_pBlockDescriptor[cBlock].offset_w = VoxelSpaceToWorldSpace(new Vector3f(x, y, z)).sub(position);
                        m_pBlockDescriptor[cBlock].data_size = new Vector3f(width,
                                        height, depth);
                        m_pBlockDescriptor[cBlock].texture_size = new Vector3f(t_width,
                                        t_height, t_depth);
                        m_pBlockDescriptor[cBlock].ordinal = cBlock;
                        m_pBlockDescriptor[cBlock].RefreshMatrices();

                        if (TM != null) {
                            TM.AddNewBlock(m_pBlockDescriptor[cBlock]);
                        }

                        blockcols++;
                    }

                    cBlock++;
                    // Stepping by width-1 makes tiles overlap by one voxel. The loop stops when
                    // one voxel remains, because the previous tile already covers it.
                    blockx -= (width - 1);
                    x += (width - 1);
                    dx++;
                }

                blocky -= (height - 1);
                y += (height - 1);
                dy++;
            }

            blockz -= (depth - 1);

            if (m_bJustASlice) {
                break;
            }

            z += (depth - 1);
            dz++;
        }

        // Counts every tile position, including those skipped when nBlock picks a single block.
        // After a full build, rows span all z slabs.
        nBlocks = cBlock;
        blockrows = nBlocks / blockcols;
    }

    /**
     * Row-major lookup that returns null outside the grid, e.g. blockcols 3 with (1,2) reads index
     * 7.
     */
    protected JTextureBlock BlockAt(int x, int y) {
        if ((x < 0) || (x >= blockcols)) {
            return null;
        }

        if ((y < 0) || (y >= blockrows)) {
            return null;
        }

        return m_pBlockDescriptor[(y * blockcols) + x];
    }
}
